/*
 * Builds the settings panel in which the user picks the frame rate, resolution, color format,
 * switch status and transport mode, and saves each pick to SharedPreferences. The constructor
 * looks up a build-target string, inflates the layout named after it, reads the saved values into
 * the labels, attaches touch and click listeners, and creates each picker dialog once. Every
 * picker takes the same path: show*Dialog finds the container, populate*List rebuilds a RadioGroup
 * from a comma-joined option string, and the matching listener writes the preference, dismisses
 * the dialog and updates the label. Ten rapid taps on the blank button open a configuration dialog
 * that checks server endpoints and saves them. Static members share the resolution list and build
 * the device id, name and info JSON.
 */
package com.gardario.android.anywhere.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import app.peer.PeerIds;
import app.util.LogUtil;
import app.util.SingletonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSettingView extends LinearLayout
{
    /**
     * Kept from the constructor; new RadioGroups, RadioButtons and dialogs are created with this
     * context.
     */
    private Context context = null;
    private Activity activity = null;

    public static int currentCameraIndex = 0;

    public static int defaultWidth = 1280;
    public static int defaultHeight = 720;
    /**
     * Fallback index for the "resolution" preference; get_current_resolution maps 2 to the third
     * resolution string.
     */
    public static int defaultResolutionId = 2;
    public static int defaultFrameRate = 30;

    /**
     * Values stored under the "colorformat" key. get_current_colorformat maps only these two back
     * to a label, so any other stored number gives an empty label.
     */
    public static int COLOR_FORMAT_FIRST = 1000;
    public static int COLOR_FORMAT_SECOND = 1001;


    private LinearLayout resolutionLayout, frameRateLayout, modeLayout, colorFormatLayout,switchStatusLayout;
    private Button subSettingButton, alertButton, ccButton, streamButton, twitterButton, mediaMindButton,aboutButton,blankButton,metadataButton;

    /**
     * Each id pair works the same way: the first field is the value the label last showed, the
     * "new" one is the latest pick. A listener rewrites the label only when the two differ, then
     * copies the new value into the first.
     */
    private int colorId = COLOR_FORMAT_FIRST;
    private int newColorId = COLOR_FORMAT_FIRST;

    /**
     * Position in frameRateOptions, 0 to 2; the constructor replaces it with the saved value.
     */
    private int frameRateId = 0;
    private int newFrameRateId = 0;

    /**
     * Resolution index 0 to 4, matched to the five resolution strings in get_current_resolution
     * and resolutionListener.
     */
    private int resolutionId = 1;
    private int newResolutionId = 1;


    /**
     * 1 means the second mode option (stored as UDP), any other value the first (stored as TCP).
     */
    private int modeId = 1;
    private int newModeId = 1;

    /**
     * Switch status is stored as 100 or 101; get_current_switch_status and the listener map these
     * to the two status strings.
     */
    private int switchStatusId = 100;
    private int newSwitchStatusId = 100;


    private TextView resolutionValue, frameRateValue, modeValue, colorFormatValue,switchStatusValue;

    private LinearLayout resolutionContainer;
    private View resolutionView;
    private AlertDialog.Builder resolutionBuilder;
    private AlertDialog resolutionDialog;
    /**
     * Static, so every instance shares it; empty until buildResolutionList runs, and while empty
     * the resolution dialog shows an empty group.
     */
    private static String resolutionList = "";

    /**
     * Joined with a trailing comma, e.g. "a,b,c,"; String.split drops the trailing empty piece,
     * which leaves three entries.
     */
    private String frameRateList = "";
    private LinearLayout frameRateContainer;
    private View frameRateView;
    private AlertDialog.Builder frameRateBuilder;
    private AlertDialog frameRateDialog;
    /**
     * getFrameRateName indexes entries 0 to 2 directly, so the array needs at least three items.
     */
    String[] frameRateOptions;

    private String colorFormatList = "";
    private LinearLayout colorFormatContainer;
    private View colorFormatView;
    private AlertDialog.Builder colorFormatBuilder;
    private AlertDialog colorFormatDialog;
    private String[] colorFormatOptions;
    private String switchStatusList = "";
    private LinearLayout switchStatusContainer;
    private View switchStatusView;
    private AlertDialog.Builder switchStatusBuilder;
    private AlertDialog switchStatusDialog;
    private String[] switchStatusOptions;
    private LinearLayout modeContainer;
    private String modeList = "";
    private View modeView;
    private AlertDialog.Builder modeBuilder;
    private AlertDialog modeDialog;
    /**
     * getModeName and modeListener read index 1, so the array needs at least two items.
     */
    private String[] modeOptions;
    /**
     * Holds the transport mode and the server endpoints; media settings live in the separate
     * "av_config_pre" file.
     */
    private SharedPreferences configPrefs;
    private AlertDialog configDialog;
    private ConfigurationView configurationView;


    /**
     * Shared by the blank button's tap counter; lastClickTime starts at 0, so the first tap always
     * looks like a long pause.
     */
    private long lastClickTime;
    private int clickCount;


    private String buildTarget = "";
    private String disableFeature = "";

    /**
     * Process-wide switches held as statics. In this class only mediaMindEnabled is assigned, from
     * the CONFIGURATION file in the constructor.
     */
    public static boolean enableTestMode = false;
    public static boolean enableAutoSave = true;
    public static boolean enableLogging = false;
    public static boolean enableDebugOverlay = false;

    public static boolean enableFastPath = true;
    public static boolean enableProxy = false;
    public static boolean mediaMindEnabled = false;
    public static boolean enableExtraLog = false;
    public static boolean enableLegacyMode = false;
    public static String imeiInfo;
    // App-wide flags of the 1.0.106 panel, read by the audio, frame, temperature and beauty classes.
    public static boolean optionZ = false;
    public static boolean optionA = false;
    public static boolean mockTemperature = false;
    public static String deviceIdPrefix = "0";
    public static boolean blurLocalFileBackground = false;
    public static boolean beautyBlocked = false;

    /**
     * Built on the first About tap and reused afterwards; null until then.
     */
    private AlertDialog aboutDialog;
    private AboutView aboutView;
    /**
     * Must be set through setOnSettingButtonListener before the stream or media button is tapped,
     * because their click handlers call it directly.
     */
    private SettingButtonListener settingButtonListener;


    /**
     * Does the whole setup. Each picker's list string is built from resources before a dialog can
     * show it; resolutionList is the exception, since it comes only from the static
     * buildResolutionList.
     */
    public ChatSettingView(Context context, AttributeSet attr, Activity activity)
    {
        super(context, attr);
        this.context = context;
        this.activity = activity;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LogUtil.logDebugWithTag("TVUChatSettingView","============= Build Info =============");
        // A string resource named exactly like the build_target value must exist: getIdentifier
        // returns 0 otherwise, and getString would then throw Resources.NotFoundException.
        buildTarget = getResources().getString(R.string.build_target);
        LogUtil.logDebugWithTag("TVUChatSettingView","build_target:" + buildTarget);
        int id = getResources().getIdentifier(buildTarget, "string", context.getPackageName());
        disableFeature = getResources().getString(id);
        LogUtil.logDebugWithTag("TVUChatSettingView","disable_feature:" + disableFeature);
        LogUtil.logDebugWithTag("TVUChatSettingView","======================================");

        // The panel layout is chosen by name, so for a build target "x" a layout called
        // setting_panel_x has to exist.
        String panelName = "setting_panel_" + buildTarget;

        id = getResources().getIdentifier(panelName, "layout", context.getPackageName());

        // Attaching to this view makes every findViewById below resolve against the inflated
        // panel.
        layoutInflater.inflate(id, this, true);

        frameRateOptions = getResources().getStringArray(R.array.array_framerate);
        modeOptions = getResources().getStringArray(R.array.mode_select);


        SharedPreferences preferences = this.getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);
        configPrefs = context.getSharedPreferences("CONFIGURATION", Activity.MODE_PRIVATE);


        // Default 2 selects the third frame-rate option when nothing is saved yet.
        frameRateId = preferences.getInt("framerate", 2);
        newFrameRateId = frameRateId;

        colorFormatOptions = getResources().getStringArray(R.array.array_color);
        frameRateValue = findViewById(R.id.framerate_value);

        // getFrameRateName falls back to the third option for any stored value outside 0 to 2.
        String frameRateName = getFrameRateName(newFrameRateId);
        frameRateValue.setText(frameRateName);

        frameRateLayout = findViewById(R.id.framerate_LinearLayout);

        // The dialog opens when the finger lifts. Returning false leaves the event unconsumed, so
        // the layout's own touch handling still runs.
        frameRateLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {

                } else if (event.getAction() == MotionEvent.ACTION_UP)
                {

                    showFrameRateDialog();

                }
                return false;
            }
        });

        // The list string must exist before populateFrameRateList runs. The dialog is created once
        // here, and its radio content is rebuilt on every show.
        buildFrameRateList();
        // Inflated with no parent because it only becomes dialog content.
        frameRateView = layoutInflater.inflate(R.layout.framerate_setting, null);
        frameRateBuilder = new AlertDialog.Builder(context);
        frameRateBuilder.setView(frameRateView);
        frameRateBuilder.setTitle("Frame rate");

        frameRateDialog = frameRateBuilder.create();

        resolutionLayout = findViewById(R.id.resolution_LinearLayout);

        resolutionLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {

                } else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    showResolutionDialog();
                }
                return false;
            }
        });

        resolutionValue = findViewById(R.id.resolution_value);

        // Besides setting the label, this syncs resolutionId and newResolutionId with the stored
        // value, so the first pick compares against what was saved.
        refreshResolution();

        resolutionView = layoutInflater.inflate(R.layout.resolution_setting, null);
        resolutionBuilder = new AlertDialog.Builder(context);
        resolutionBuilder.setView(resolutionView);
        resolutionBuilder.setTitle("Resolution");
        resolutionDialog = resolutionBuilder.create();

        Button button_metadata = findViewById(R.id.buttonSetMetadata);
        metadataButton = button_metadata;
        button_metadata.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Implicit intent with no package set, so any activity that handles this
                        // action can receive it.
                        Intent metadataIntent = new Intent("android.intent.action.METADATA");
                        activity.startActivity(metadataIntent);
                    }
                }
        );


        Button button_stream = findViewById(R.id.buttonStream);
        streamButton = button_stream;

        button_stream.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The stream and media buttons do nothing by themselves; the host decides,
                        // using view.getId() to tell them apart.
                        settingButtonListener.onSettingButtonClick(view);
                    }
                }
        );

        Button button_twitter = findViewById(R.id.buttonTwitter);
        this.twitterButton = button_twitter;
        // The button starts out hidden, yet its click listener is still attached below.
        this.twitterButton.setVisibility(View.GONE);

        button_twitter.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Intent twitterIntent = new Intent("android.intent.action.TWITTER");
                        activity.startActivity(twitterIntent);
                    }
                }
        );

        Button button_subsetting = findViewById(R.id.buttonSubSetting);
        subSettingButton = button_subsetting;
        button_subsetting.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The helper is told the tapped view id before launching. setPackage keeps
                        // resolution of the action inside this app.
                        SingletonHelper.getInstance().handle(view.getId());
                        Intent subsettingIntent = new Intent("android.intent.action.TVU_SETTINGS");
                        subsettingIntent.setPackage(activity.getPackageName());
                        activity.startActivity(subsettingIntent);
                    }
                }
        );

        Button button_alert = findViewById(R.id.buttonTVUAlert);
        alertButton = button_alert;
        button_alert.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        SingletonHelper.getInstance().handle(view.getId());
                        Intent alertIntent = new Intent("android.intent.action.TVU_ALERT");
                        alertIntent.setPackage(activity.getPackageName());
                        activity.startActivity(alertIntent);
                    }
                }
        );

        Button button_cc = findViewById(R.id.buttonTVUCC);
        ccButton = button_cc;
        button_cc.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        SingletonHelper.getInstance().handle(view.getId());
                        Intent ccIntent = new Intent("android.intent.action.MultiCallWebViewActivity");
                        ccIntent.setPackage(activity.getPackageName());
                        activity.startActivity(ccIntent);
                    }
                }
        );

        colorFormatValue = findViewById(R.id.colorformat_value);
        // Needs only the preferences and colorFormatValue, so it can run before the option list is
        // built.
        refreshColorFormat();

        buildColorFormatList();

        colorFormatLayout = findViewById(R.id.colorformat_LinearLayout);

        colorFormatLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {

                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    LogUtil.logDebugWithTag("SettingView","excute showColorFormatDialog");

                    showColorFormatDialog();
                }
                return false;
            }

        });

        colorFormatView = layoutInflater.inflate(R.layout.colorformat_setting, null);
        colorFormatBuilder = new AlertDialog.Builder(context);
        colorFormatBuilder.setView(colorFormatView);
        colorFormatBuilder.setTitle("Colorformat");
        colorFormatDialog = colorFormatBuilder.create();

        mediaMindButton = findViewById(R.id.buttonMediaMind);

        // Reads the same file as configPrefs. A missing key defaults to true, which shows the
        // button.
        SharedPreferences sharedPreferences = context.getSharedPreferences("CONFIGURATION", Activity.MODE_PRIVATE);
        mediaMindEnabled = sharedPreferences.getBoolean("ENABLE_MEDIA_MIND",true);

        mediaMindButton.setVisibility(mediaMindEnabled ? View.VISIBLE : View.GONE);

        mediaMindButton.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        settingButtonListener.onSettingButtonClick(view);
                    }
                }
        );

        aboutButton = findViewById(R.id.buttonAbout);
        aboutButton.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SingletonHelper.getInstance().handle(view.getId());
                        // Built lazily with the aboutView created at the end of the constructor;
                        // no click can arrive before that, so the view is never null here.
                        if (aboutDialog == null)
                            aboutDialog = new AlertDialog.Builder(context, R.style.CustomDialogWidth).setView(aboutView).setTitle(context.getString(R.string.menu_about)).create();
                        aboutDialog.show();
                    }
                });

        blankButton = findViewById(R.id.button_blank);
        blankButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // A tap within 500 ms of the previous one adds to the count, and a longer gap
                // resets it to 1. For example, ten taps 300 ms apart reach 10 and open the dialog.
                // An eleventh quick tap makes 11, so the dialog opens again only after a pause
                // starts a new run.
                long clickTime = System.currentTimeMillis();
                long elapsedTime = clickTime - lastClickTime;
                lastClickTime = clickTime;
                if(elapsedTime <= 500L )
                {
                    clickCount++;
                }
                else
                    clickCount = 1;

                LogUtil.logDebugWithTag("TVUChatSettingView", "clickTimes:" + clickCount + ", elapsedTime:" + elapsedTime);

                if(  clickCount == 10){
                    // show config dialog;
                    AlertDialog alertDialog = getLayoutDialog();
                    alertDialog.show();
                }

            }
        });


        switchStatusOptions = getResources().getStringArray(R.array.array_switch_status);
        switchStatusValue = findViewById(R.id.switch_status_value);
        // Reads the "switch_status" value and syncs switchStatusId, so the listener can tell a
        // real change from a repeat pick.
        refreshSwitchStatus();

        buildSwitchStatusList();

        switchStatusLayout = findViewById(R.id.switch_status_LinearLayout);

        switchStatusLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {

                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    LogUtil.logDebugWithTag("TVUChatSettingView","excute showSwitchStatusDialog");

                    showSwitchStatusDialog();
                }
                return false;
            }

        });

        switchStatusView = layoutInflater.inflate(R.layout.switch_status_setting, null);
        switchStatusBuilder = new AlertDialog.Builder(context);
        switchStatusBuilder.setView(switchStatusView);
        switchStatusBuilder.setTitle(R.string.title_switch_status);
        switchStatusDialog = switchStatusBuilder.create();


        // Mode comes from the CONFIGURATION file under "MODE_VALUE", default 1 (the second
        // option).
        modeId = configPrefs.getInt("MODE_VALUE",1);
        newModeId = modeId;
        modeValue = findViewById(R.id.mode_value);
        String modeName = getModeName(newModeId);
        modeValue.setText(modeName);

        buildModeList();
        modeLayout = findViewById(R.id.mode_LinearLayout);

        modeLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {

                } else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    showModeDialog();
                }
                return false;
            }
        });

        modeView = layoutInflater.inflate(R.layout.mode_setting, null);
        modeBuilder = new AlertDialog.Builder(context);
        modeBuilder.setTitle("Enable IS+");
        modeBuilder.setView(modeView);
        modeDialog = modeBuilder.create();


        // Created last; the About click handler attaches it to the dialog on first use.
        aboutView = new AboutView(context,null);
    }

    /**
     * Joins every status option with a trailing comma, e.g. {"A","B"} gives "A,B,"; the split in
     * populateSwitchStatusList yields the two labels again.
     */
    private void buildSwitchStatusList() {

        switchStatusList = "";
        for (String option : switchStatusOptions)
        {
            switchStatusList += option;
            switchStatusList += ",";
        }

    }

    /**
     * Runs on a user pick and also while populateSwitchStatusList checks a button
     * programmatically, because the listener is attached before the buttons. In that second case
     * the dialog is not yet showing and the id usually matches, so nothing visible happens.
     */
    private RadioGroup.OnCheckedChangeListener switchStatusListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedid)
        {
            // Password passed to the engine: the first value applies to the first status, and the
            // second status replaces it.
            String password =  "PASSWORD_PLACEHOLDER_A";
            int selectID = group.getCheckedRadioButtonId();
            // Button ids are list positions, so the lookup is scoped to this dialog's view to find
            // the checked button.
            RadioButton rb = switchStatusView.findViewById(selectID);
            String text = rb.getText().toString();

            SharedPreferences preferences = getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The match is on label text, so the option array entries must equal these two string
            // resources; any other text stores nothing but still commits and closes.
            if(text.equals(getResources().getString(R.string.first_switch_status)))
            {
                editor.putInt("switch_status", 100);
                newSwitchStatusId = 100;

                LogUtil.logDebugWithTag("TVUChatSettingView", "current switch status = " + newSwitchStatusId);
            }
            else if(text.equals(getResources().getString(R.string.second_switch_status)))
            {
                password = "PASSWORD_PLACEHOLDER_B";
                editor.putInt("switch_status", 101);
                newSwitchStatusId = 101;
                LogUtil.logDebugWithTag("TVUChatSettingView", "current switch status = " + newSwitchStatusId);
            }

            // commit() writes synchronously, so the new status is on disk before the engine is
            // told.
            editor.commit();

            if(switchStatusDialog != null && switchStatusDialog.isShowing())
                switchStatusDialog.dismiss();


            // The engine's password changes and the label updates only when the status actually
            // differs from the last applied one.
            if(switchStatusId != newSwitchStatusId)
            {
                switchStatusId = newSwitchStatusId;
                switchStatusValue.setText(text);

                TVUEngine.getInstance().changePassword(password);
            }

        }
    };

    /**
     * Maps the stored status to its label: 100 (the default) gives the first, 101 the second,
     * anything else an empty string. It also resets both status ids to the stored value, so
     * calling it discards any unapplied pick.
     */
    private String get_current_switch_status()
    {
        String switchStatusName = "";
        SharedPreferences preferences = this.getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);
        int switchStatus = preferences.getInt("switch_status", 100);

        if(switchStatus == 100)
        {
            switchStatusName = this.getResources().getString(R.string.first_switch_status);
        }
        else if(switchStatus == 101)
        {
            switchStatusName = this.getResources().getString(R.string.second_switch_status);
        }

        switchStatusId = switchStatus;
        newSwitchStatusId = switchStatus;

        return switchStatusName;
    }

    private void refreshSwitchStatus() {

        String status_name = get_current_switch_status();
        switchStatusValue.setText(status_name);

        return;
    }

    private void showSwitchStatusDialog()
    {
        switchStatusContainer = switchStatusView.findViewById(R.id.switch_status_id);
        populateSwitchStatusList();
        switchStatusDialog.show();

    }

    private void populateSwitchStatusList() {

        int id = 0;

        // Clears the group from the previous show; without this each opening would stack another
        // RadioGroup.
        switchStatusContainer.removeAllViewsInLayout();

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setGravity(Gravity.CENTER_HORIZONTAL);
        rg.clearCheck();
        rg.setOnCheckedChangeListener(switchStatusListener);

        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The empty group is added before the length check, so an empty list still shows a blank
        // dialog instead of stale buttons.
        switchStatusContainer.addView(rg, radioGroupParams);

        if(switchStatusList.length() == 0)
            return;

        RadioButton defaultRadioButton = null;

        boolean exist = false;
        // Read here so the check below reflects the saved status, not an older in-memory value.
        String switchStatusName = get_current_switch_status();


        String[] statusList = switchStatusList.split(",");

        for (String str : statusList)
        {
            RadioButton rb = new RadioButton(context);

            // The first button is remembered as the fallback when no label matches the saved
            // status.
            if (id == 0)
            {
                defaultRadioButton = rb;
            }

            // Hides the standard radio circle and draws the indicator on the right side of the
            // text.
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            // Ids are positions 0, 1, …; the listener relies on them to find the checked button
            // inside switchStatusView.
            rb.setId(id);
            rb.setBackgroundResource(R.drawable.border_spinner_style);
            rb.setPadding(40, 10, 15, 10);

            rb.setText(str);
            rb.setTextColor(getResources().getColor(R.color.light_grey_2));
            rb.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);

            rg.addView(rb, radioGroupParams);

            // An empty saved name (an unknown stored status) never matches, so the fallback button
            // gets checked instead.
            if (switchStatusName.length() != 0)
            {
                if (switchStatusName.equals(str))
                {
                    exist = true;

                    rb.setChecked(true);
                }
            }

            id++;

        }


        // Checking the fallback also fires switchStatusListener, which then stores the first
        // status.
        if (defaultRadioButton != null)
        {
            if (!exist)
            {
                defaultRadioButton.setChecked(true);
            }
        }

        return;
    }

    /**
     * Same comma join as the other lists; the mode dialog splits it back into modeOptions order.
     */
    private void buildModeList() {

        modeList = "";

        for(String option:modeOptions)
        {
            modeList += option;
            modeList += ",";
        }

        return;
    }

    private void showModeDialog()
    {
        modeContainer = modeView.findViewById(R.id.mode_id);
        populateModeList();
        modeDialog.show();

    }

    /**
     * Rebuilds the mode radio group. Unlike the other lists, the selection here is by position:
     * newModeId 1 checks the second button, which matches getModeName and modeListener, where 1
     * means modeOptions[1].
     */
    private void populateModeList()
    {
        int id = 0;

        // removeAllViews also requests a new layout; the other populate methods use
        // removeAllViewsInLayout.
        modeContainer.removeAllViews();

        RadioGroup rg = new RadioGroup(context);

        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setGravity(Gravity.CENTER_HORIZONTAL);
        rg.clearCheck();

        rg.setOnCheckedChangeListener(modeListener);

        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeContainer.addView(rg, radioGroupParams);

        if (TextUtils.isEmpty(modeList))
            return;

        RadioButton defaultRadioButton = null;

        boolean exist = false;

        String[] frameRateList = modeList.split(",");

        for (String str : frameRateList)
        {
            RadioButton rb = new RadioButton(context);

            if (id == 0)
            {
                defaultRadioButton = rb;
            }

            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            rb.setId(id);
            rb.setBackgroundResource(R.drawable.border_spinner_style);
            rb.setPadding(40, 10, 15, 10);

            rb.setText(str);
            rb.setTextColor(getResources().getColor(R.color.light_grey_2));
            rb.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);

            rg.addView(rb, radioGroupParams);

            if(id == newModeId)
            {
                exist = true;
                rb.setChecked(true);
            }

            id++;
        }

        // When newModeId is outside the list positions, the first button is checked, and
        // modeListener then stores mode 0 (TCP).
        if (!exist)
        {
            if (defaultRadioButton != null)
                defaultRadioButton.setChecked(true);

        }
        return;
    }

    /**
     * 1 gives modeOptions[1]; every other value, e.g. 0 or 5, gives modeOptions[0].
     */
    private String getModeName(int modeId) {

        String modeName = "";

        if (modeId == 1)
        {
            modeName = modeOptions[1];
        }
        else
        {
            modeName = modeOptions[0];
        }

        return modeName;
    }


    /**
     * Apply and cancel share configClickListener. The dialog is kept in configDialog so that
     * listener can dismiss it.
     */
    private AlertDialog getLayoutDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        configurationView = new ConfigurationView(context, null);

        configDialog = builder.setTitle(R.string.configuration).setView(configurationView)
                .setPositiveButton(R.string.apply_configuration, configClickListener)
                .setNegativeButton(R.string.cancel_configuration, configClickListener).create();

        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        configDialog.setCancelable(false);
        return configDialog;
    }

    private DialogInterface.OnClickListener configClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Apply saves, then closes the dialog whether or not saveConfiguration stored
            // anything; a failed check shows only a toast.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    //do job here when click 'ok' button.
                    saveConfiguration();

                    if(configDialog.isShowing())
                        configDialog.dismiss();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //do job here when click 'cancel' button.
                    if(configDialog.isShowing())
                        configDialog.dismiss();
                    break;
            }
        }
    };


    /**
     * Reads every field from the configuration view, requires all of them except the blob address
     * and port, parses the ports, and commits only when every step succeeds.
     */
    private void saveConfiguration() {

        SharedPreferences.Editor editor = configPrefs.edit();

        String mode = configurationView.getSelect_mode();
        String peerserviceIp  = configurationView.getTextById(R.id.text_peerservice_ip);
        String peerservicePort = configurationView.getTextById(R.id.text_peerservice_port);

        String msgpipeIp  = configurationView.getTextById(R.id.text_msgpipe_ip);
        String msgpipePort = configurationView.getTextById(R.id.text_msgpipe_port);

        String tokenIp = configurationView.getTextById(R.id.text_token_ip);
        String tokenPort = configurationView.getTextById(R.id.text_token_port);

        String blobIp = configurationView.getTextById(R.id.text_blob_ip);
        String blobPort = configurationView.getTextById(R.id.text_blob_port);

        String userservice = configurationView.getTextById(R.id.text_userservice);

        String tvume = configurationView.getTextById(R.id.text_tvume);

        String tpdsUrl  = configurationView.getTextById(R.id.text_tpds);

        String tpcUrl  = configurationView.getTextById(R.id.text_tpc);

        // The blob IP and port are not in this check: an empty blob IP is stored as it is, and an
        // empty blob port leaves the old value.
        if(TextUtils.isEmpty(mode) ||
                TextUtils.isEmpty(peerserviceIp) ||
                TextUtils.isEmpty(peerservicePort) ||
                TextUtils.isEmpty(msgpipeIp) ||
                TextUtils.isEmpty(msgpipePort) ||
                TextUtils.isEmpty(tokenIp)||
                TextUtils.isEmpty(tokenPort) ||
                TextUtils.isEmpty(userservice)||
                TextUtils.isEmpty(tvume) ||
                TextUtils.isEmpty(tpdsUrl) || TextUtils.isEmpty(tpcUrl) )
        {
            Toast.makeText(context, "Please fill in the blank item", Toast.LENGTH_SHORT).show();

            return;
        }

        editor.putString("MODE",mode);

        editor.putString("PEER_SERVICE_IP", peerserviceIp);
        // Integer.valueOf throws on text such as "80a". The return then skips commit(), so none of
        // this attempt's edits, including MODE and PEER_SERVICE_IP, are written.
        try
        {
            editor.putInt("PEER_SERVICE_PORT" , Integer.valueOf(peerservicePort));
            editor.putString("MSG_PIPE_IP", msgpipeIp);
            editor.putInt("MSG_PIPE_PORT", Integer.valueOf(msgpipePort));
            editor.putString("TOKEN_IP", tokenIp);
            editor.putInt("TOKEN_PORT", Integer.valueOf(tokenPort));
            editor.putString("BLOB_IP", blobIp);
            // Stored only when filled in, so a blank field leaves any earlier BLOB_PORT in place.
            if (!TextUtils.isEmpty(blobPort))
                editor.putInt("BLOB_PORT", Integer.valueOf(blobPort));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(context, "Please enter a valid port number", Toast.LENGTH_SHORT).show();
            return;
        }

        editor.putString("USER_SERVICE_URL", userservice);
        editor.putString("TVUME_URL", tvume);
        editor.putString("TPDS_URL", tpdsUrl);
        editor.putString("TPC_URL", tpcUrl);

        // The values are committed first; the prompt that follows only tells the user to restart
        // and does not restart anything.
        editor.commit();

        AlertDialog alertDialog = createRestartDialog();
        alertDialog.show();
        return;
    }
    /*
    * create the dialog used for inform user restart this application activity
    * */
    private AlertDialog createRestartDialog() {

        // Builds the restart notice; the OK button has no listener, so tapping it just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setTitle(this.getContext().getString(R.string.str_prompt))
                .setMessage(this.getContext().getString(R.string.str_restart))
                .setPositiveButton(R.string.dialog_ok, null);
        return builder.create(); // 生成对话框
    }

    /**
     * Stores the mode twice in the CONFIGURATION file: as MODE_VALUE 1 or 0 and as MODE_SWITCH
     * "UDP" or "TCP". Any label other than modeOptions[1] counts as TCP.
     */
    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedid)
        {
            int selectID = group.getCheckedRadioButtonId();
            RadioButton rb = modeView.findViewById(selectID);
            String text = rb.getText().toString();

            SharedPreferences.Editor editor = configPrefs.edit();

            if (text.equals(modeOptions[1]))
            {
                editor.putInt("MODE_VALUE",1);
                editor.putString("MODE_SWITCH","UDP");
                newModeId = 1;
            }
            else
            {
                editor.putInt("MODE_VALUE",0);
                editor.putString("MODE_SWITCH","TCP");
                newModeId = 0;
            }

            editor.commit();

            // During populateModeList the dialog is not yet showing, so the restart prompt appears
            // only after a user's pick, not for the programmatic check.
            if(modeDialog.isShowing())
            {
                modeDialog.dismiss();
                AlertDialog alertDialog = createRestartDialog();
                alertDialog.show();
            }


            if(modeId != newModeId)
            {
                modeId = newModeId;
                modeValue.setText(text);
            }
        }
    };
    /**
     * Maps the picked label back to its index in frameRateOptions; unmatched text writes nothing
     * and keeps the previous newFrameRateId.
     */
    private RadioGroup.OnCheckedChangeListener frameRateListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedid)
        {
            int selectID = group.getCheckedRadioButtonId();
            RadioButton rb = frameRateView.findViewById(selectID);
            String text = rb.getText().toString();

            SharedPreferences preferences = ChatSettingView.this.getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);


            SharedPreferences.Editor editor = preferences.edit();

            if(text.equals(frameRateOptions[0]))
            {
                editor.putInt("framerate", 0);
                newFrameRateId = 0;
            }
            else if(text.equals(frameRateOptions[1]))
            {
                editor.putInt("framerate", 1);
                newFrameRateId = 1;
            }
            else if(text.equals(frameRateOptions[2]))
            {
                editor.putInt("framerate", 2);
                newFrameRateId = 2;
            }

            editor.commit();

            // Called without an isShowing check; when populateFrameRateList triggers this listener
            // before show(), dismissing a dialog that is not showing has no effect.
            frameRateDialog.dismiss();


            if(frameRateId != newFrameRateId)
            {
                frameRateId = newFrameRateId;
                frameRateValue.setText(text);
            }
        }
    };

    /**
     * Labels map to indexes 0 to 4. The static list holds at most the fourth, third and fifth
     * labels, so picks from it store 3, 2 or 4.
     */
    private RadioGroup.OnCheckedChangeListener resolutionListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedid)
        {
            int selectID = group.getCheckedRadioButtonId();
            RadioButton rb = resolutionView.findViewById(selectID);
            String text = rb.getText().toString();

            SharedPreferences preferences = getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            if(text.equals(getResources().getString(R.string.first_resolution)))
            {
                editor.putInt("resolution", 0);
                newResolutionId = 0;
            }
            else if(text.equals(getResources().getString(R.string.second_resolution)))
            {
                editor.putInt("resolution", 1);
                newResolutionId = 1;
            }
            else if(text.equals(getResources().getString(R.string.thrid_resolution)))
            {
                editor.putInt("resolution", 2);
                newResolutionId = 2;
            }
            else if(text.equals(getResources().getString(R.string.fourth_resolution)))
            {
                editor.putInt("resolution", 3);
                newResolutionId = 3;
            }
            else if(text.equals(getResources().getString(R.string.fifth_resolution)))
            {
                editor.putInt("resolution", 4);
                newResolutionId = 4;
            }

            editor.commit();

            resolutionDialog.dismiss();

            if(resolutionId != newResolutionId)
            {
                resolutionId = newResolutionId;
                resolutionValue.setText(text);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener colorFormatListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedid)
        {
            int selectID = group.getCheckedRadioButtonId();
            RadioButton rb = colorFormatView.findViewById(selectID);
            String text = rb.getText().toString();

            SharedPreferences preferences = getContext().getSharedPreferences("av_config_pre",Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();


            // Stores the chosen format constant, not the list position; unmatched text commits
            // nothing new and keeps newColorId.
            if(text.equals(getResources().getString(R.string.first_color))) {
                editor.putInt("colorformat",  ChatSettingView.COLOR_FORMAT_FIRST);
                newColorId = COLOR_FORMAT_FIRST;

                LogUtil.logDebugWithTag("TVUChatSettingView","curcolorid1 = " + newColorId);
            }
            else if(text.equals(getResources().getString(R.string.second_color))) {
                editor.putInt("colorformat", ChatSettingView.COLOR_FORMAT_SECOND);
                newColorId = COLOR_FORMAT_SECOND;

                LogUtil.logDebugWithTag("TVUChatSettingView", "curcolorid2 = " + newColorId);
            }

            editor.commit();

            colorFormatDialog.dismiss();


            if(colorId != newColorId)
            {
                colorId = newColorId;
                colorFormatValue.setText(text);
            }
        }
    };

    /**
     * Returns the shared comma-joined list, with its trailing comma, as last built by
     * buildResolutionList.
     */
    public static String getResolution_list(){
        return resolutionList;
    }
    /**
     * Treats type as a bit mask: bit 8 adds the fourth resolution, 4 the third and 16 the fifth,
     * in that order; other bits are ignored. For example, type 28 (16+8+4) gives
     * "fourth,third,fifth," as labels, and type 2 leaves the list empty.
     */
    public static void buildResolutionList(Context context, int type) {

        resolutionList = "";

        if ((type & 8) != 0)
        {
            resolutionList += context.getResources().getString(R.string.fourth_resolution);
            resolutionList += ",";
        }

        if ((type & 4) != 0)
        {
            resolutionList += context.getResources().getString(R.string.thrid_resolution);
            resolutionList += ",";
        }

        if ((type & 16) != 0)
        {
            resolutionList += context.getResources().getString(R.string.fifth_resolution);
            resolutionList += ",";
        }

        LogUtil.logDebugWithTag("TVUChatSettingView", "support resolution list:" + resolutionList);
    }

    /*
    * get the device tvu peer id,not include peerId prifex
    *
    * */
    public static String getDevicePeerId(){
        // Keeps only the text after the first 'x', e.g. "0x1a2b" becomes "1a2b". With no 'x',
        // indexOf gives -1, the substring starts at 0, and the whole id is returned.
        String peerIDString = TVUEngine.getInstance().native_get_peerID();
        peerIDString = peerIDString.substring(peerIDString.indexOf("x")+1);

        return  peerIDString;
    }

    public static String getDeviceName(Context context)
    {
        // Reads the device name from default preferences under a key taken from resources, falling
        // back to the peer-id suffix when nothing is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.str_key_devicename_pref), PeerIds.getPeerIdSuffix());
    }

    /**
     * 0, 1 and 2 select the matching option, and any other id falls back to the third, e.g. 7
     * gives frameRateOptions[2].
     */
    private String getFrameRateName(int frameRateId) {

        String frameRateName = "";

        if (frameRateId == 0)
        {
            frameRateName = frameRateOptions[0];
        }
        else if (frameRateId == 1)
        {
            frameRateName = frameRateOptions[1];
        }
        else if (frameRateId == 2)
        {
            frameRateName = frameRateOptions[2];
        }
        else
        {
            frameRateName = frameRateOptions[2];
        }

        return frameRateName;
    }

    // --------------------------------------------------------
    // set framerate
    // --------------------------------------------------------
    private void showFrameRateDialog()
    {

        // The container is looked up inside the dialog's own view on each show, then refilled
        // before the dialog appears.
        frameRateContainer = frameRateView.findViewById(R.id.framerate_id);
        populateFrameRateList();
        frameRateDialog.show();
    }

    private void showResolutionDialog()
    {
        // Same order as the other pickers: find the container, rebuild the group, then show.
        resolutionContainer = resolutionView.findViewById(R.id.resolution_id);
        populateResolutionList();
        resolutionDialog.show();
    }

    private void showColorFormatDialog()
    {
        colorFormatContainer = colorFormatView.findViewById(R.id.colorformat_id);
        populateColorFormatList();
        colorFormatDialog.show();
    }

    public static String getCcBaseUrl(SharedPreferences prefs)
    {
        String alertUrl = prefs.getString("ALERT_URL", "https://cc-ms.example/tvucc/newAlertPage.jsp");
        if (!TextUtils.isEmpty(alertUrl))
        {
            if(alertUrl.contains("tvucc"))
            {
                int index = alertUrl.indexOf("tvucc");
                return alertUrl.substring(0, index + "tvucc".length());
            }
        }
        return null;
    }

    public static String buildDeviceInfoJson(Context context)
    {
        // Builds a four-key object with the peer id from the engine, the saved device name and two
        // fixed strings. If put throws, the keys already added remain and that partial object is
        // returned.
        JSONObject json = new JSONObject();
        try
        {
            json.put("device.peerId", ChatSettingView.getDevicePeerId());
            json.put("device.name", ChatSettingView.getDeviceName(context));
            json.put("device.version", "1.0.106");
            json.put("device.type", "Android_T");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }

    public AboutView getmAboutView() {
        return aboutView;
    }

    /**
     * Null until the About button has been tapped once.
     */
    public AlertDialog getAbout_alert() {
        return aboutDialog;
    }



    /**
     * Callback for the stream and media buttons; it receives the tapped view, so the host can tell
     * them apart by id.
     */
    public interface SettingButtonListener
    {
        void onSettingButtonClick(View view);
    }

    public void setOnSettingButtonListener(SettingButtonListener settingButtonListenerParam)
    {
        this.settingButtonListener = settingButtonListenerParam;
    }

    /**
     * Public, but it needs frameRateContainer, which is set only by showFrameRateDialog. Selection
     * is by position against newFrameRateId, so a saved 2 checks the third button.
     */
    public void populateFrameRateList()
    {

        int id = 0;

        // Without clearing, each show would stack another group under the previous one.
        frameRateContainer.removeAllViewsInLayout();

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setGravity(Gravity.CENTER_HORIZONTAL);
        rg.clearCheck();
        // The listener is attached before any button is checked, so the setChecked calls below
        // fire frameRateListener while the dialog is still hidden.
        rg.setOnCheckedChangeListener(frameRateListener);

        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameRateContainer.addView(rg, radioGroupParams);

        if(frameRateList.length() == 0)
            return;

        RadioButton defaultRadioButton = null;

        boolean exist = false;
        String[] frameRateList = this.frameRateList.split(",");

        for (String str : frameRateList)
        {
            RadioButton rb = new RadioButton(context);

            if (id == 0)
            {
                defaultRadioButton = rb;
            }

            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            rb.setId(id);
            rb.setBackgroundResource(R.drawable.border_spinner_style);
            rb.setPadding(40, 10, 15, 10);

            rb.setText(str);
            rb.setTextColor(getResources().getColor(R.color.light_grey_2));
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            rg.addView(rb, radioGroupParams);

            if(id == newFrameRateId)
            {
                exist = true;
                rb.setChecked(true);
            }

            id++;
        }

        // If newFrameRateId is outside 0 to the list length, the first button is checked and the
        // listener stores frame rate 0.
        if (!exist)
        {
            if (defaultRadioButton != null)
                defaultRadioButton.setChecked(true);

        }
        return;
    }

    public void buildFrameRateList()
    {

        // Reset first so a repeated call does not append the options twice.
        frameRateList = "";

        for(String option:frameRateOptions)
        {
            frameRateList += option;
            frameRateList += ",";
        }

        return;
    }

    public void buildColorFormatList()
    {

        // Reset first so a repeated call rebuilds the list instead of doubling it.
        colorFormatList = "";

        for(String option:colorFormatOptions)
        {
            colorFormatList += option;
            colorFormatList += ",";
        }

        return;
    }

    public void refreshColorFormat()
    {

        // Also syncs colorId and newColorId with the stored value as a side effect.
        String colorname = get_current_colorformat();
        colorFormatValue.setText(colorname);

        return;
    }

    /**
     * COLOR_FORMAT_FIRST is the default when nothing is saved. Any stored value other than the two
     * constants gives an empty name, which makes the populate method fall back to the first
     * button.
     */
    public String get_current_colorformat()
    {
        String colorFormat_name = "";
        SharedPreferences preferences = this.getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);
        int colorid = preferences.getInt("colorformat", ChatSettingView.COLOR_FORMAT_FIRST);

        if(colorid == ChatSettingView.COLOR_FORMAT_FIRST)
        {
            colorFormat_name = this.getResources().getString(R.string.first_color);
        }
        else if(colorid == ChatSettingView.COLOR_FORMAT_SECOND)
        {
            colorFormat_name = this.getResources().getString(R.string.second_color);
        }

        colorId = colorid;
        newColorId = colorid;

        return colorFormat_name;
    }

    /**
     * Selection is by label rather than position: the saved format's string resource must equal
     * one entry of the color array to be checked.
     */
    public void populateColorFormatList()
    {
        int id = 0;

        // Clears the group from the previous show so buttons do not stack up.
        colorFormatContainer.removeAllViewsInLayout();

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setGravity(Gravity.CENTER_HORIZONTAL);
        rg.clearCheck();
        rg.setOnCheckedChangeListener(colorFormatListener);

        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        colorFormatContainer.addView(rg, radioGroupParams);

        if(colorFormatList.length() == 0)
            return;

        RadioButton defaultRadioButton = null;

        boolean exist = false;
        // Re-reads the preference so the group reflects what was saved, discarding any in-memory
        // pick that was not saved.
        String colorname = get_current_colorformat();
        String[] colorFormatList = this.colorFormatList.split(",");

        for (String color_name : colorFormatList)
        {
            RadioButton rb = new RadioButton(context);

            if (id == 0)
            {
                defaultRadioButton = rb;
            }

            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            rb.setId(id);
            rb.setBackgroundResource(R.drawable.border_spinner_style);
            rb.setPadding(40, 10, 15, 10);

            rb.setText(color_name);
            rb.setTextColor(getResources().getColor(R.color.light_grey_2));
            rb.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);

            rg.addView(rb, radioGroupParams);

            LogUtil.logDebugWithTag("SettingView", "color_name = " + color_name);

            if(colorname.length() != 0)
            {
                if(colorname.equals(color_name))
                {
                    exist = true;
                    rb.setChecked(true);
                }
            }

            id++;
        }

        // With no label match, checking the first button fires colorFormatListener, which stores
        // that format when its text matches one of the two strings.
        if (!exist)
        {
            if (defaultRadioButton != null)
                defaultRadioButton.setChecked(true);

        }
        return;
    }

    public void refreshResolution()
    {

        // Also resets resolutionId and newResolutionId to the stored index.
        String resolution_name = get_current_resolution();
        resolutionValue.setText(resolution_name);

        return;
    }

    /**
     * Fills the dialog from the static resolutionList and checks the saved resolution by label.
     * For example, with a saved index 0 and a list of "fourth,third", nothing matches, the first
     * button is checked, and the listener stores 3 and updates the label.
     */
    public void populateResolutionList()
    {

        int id = 0;


        resolutionContainer.removeAllViewsInLayout();

        RadioGroup rg = new RadioGroup(context);
        rg.setOrientation(RadioGroup.VERTICAL);
        rg.setGravity(Gravity.CENTER_HORIZONTAL);
        rg.clearCheck();
        rg.setOnCheckedChangeListener(resolutionListener);

        RadioGroup.LayoutParams radioGroupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resolutionContainer.addView(rg, radioGroupParams);

        // buildResolutionList may never have run or may have matched no bits; the dialog then
        // shows an empty group.
        if(resolutionList.length() == 0)
            return;

        RadioButton defaultRadioButton = null;

        boolean exist = false;
        String resolution_name = get_current_resolution();
        String[] resolutionList = ChatSettingView.resolutionList.split(",");

        for (String str : resolutionList)
        {
            RadioButton rb = new RadioButton(context);

            if (id == 0)
            {
                defaultRadioButton = rb;
            }

            rb.setButtonDrawable(android.R.color.transparent);
            rb.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            rb.setId(id);
            rb.setBackgroundResource(R.drawable.border_spinner_style);
            rb.setPadding(40, 10, 15, 10);

            rb.setText(str);
            rb.setTextColor(getResources().getColor(R.color.light_grey_2));
            rb.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);

            rg.addView(rb, radioGroupParams);

            if(resolution_name.length() != 0)
            {
                if(resolution_name.equals(str))
                {
                    exist = true;
                    rb.setChecked(true);
                }
            }

            id++;
        }

        if (!exist)
        {
            if (defaultRadioButton != null)
                defaultRadioButton.setChecked(true);

        }
        return;
    }

    public String get_current_resolution()
    {
        String resolution_name = "";
        SharedPreferences preferences = this.getContext().getSharedPreferences("av_config_pre", Activity.MODE_PRIVATE);

        // Falls back to defaultResolutionId, which can be reassigned because it is public and
        // static.
        int resolution = preferences.getInt("resolution", defaultResolutionId);

        // Indexes 0 to 4 map to the five resolution strings; any other value gives an empty name,
        // which never matches a list entry.
        if(resolution == 0)
        {
            resolution_name = this.getResources().getString(R.string.first_resolution);
        }
        else if(resolution == 1)
        {
            resolution_name = this.getResources().getString(R.string.second_resolution);
        }
        else if(resolution == 2)
        {
            resolution_name = this.getResources().getString(R.string.thrid_resolution);
        }
        else if(resolution == 3)
        {
            resolution_name = this.getResources().getString(R.string.fourth_resolution);
        }
        else if(resolution == 4)
        {
            resolution_name = this.getResources().getString(R.string.fifth_resolution);
        }

        // Resyncing both ids means a later pick of the same resolution leaves the label unchanged.
        resolutionId = resolution;
        newResolutionId = resolution;

        return resolution_name;
    }
}
