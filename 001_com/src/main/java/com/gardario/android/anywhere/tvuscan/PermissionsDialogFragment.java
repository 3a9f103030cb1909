package com.gardario.android.anywhere.tvuscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions the scanner needs, each checked when granted. Tapping a row reports it to the
 * click listener.
 */
public class PermissionsDialogFragment extends DialogFragment {

    public interface PermissionClickListener {
        void onPermissionClick(PermissionItem item);
    }

    public static class PermissionItem {
        private String permission;
        private boolean granted;

        public String getPermission() {
            return permission;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public boolean isGranted() {
            return granted;
        }

        public void setGranted(boolean granted) {
            this.granted = granted;
        }
    }

    private final List<PermissionItem> items = new ArrayList<>();
    private PermissionClickListener clickListener;
    private ArrayAdapter<PermissionItem> adapter;

    public static PermissionsDialogFragment newInstance() {
        return new PermissionsDialogFragment();
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public void setPermissionList(List<PermissionItem> list) {
        items.clear();
        items.addAll(list);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionClickListener(PermissionClickListener listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<PermissionItem>(requireContext(), android.R.layout.simple_list_item_checked, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                PermissionItem item = getItem(position);
                row.setText(item.getPermission().substring(item.getPermission().lastIndexOf('.') + 1));
                row.setChecked(item.isGranted());
                return row;
            }
        };
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (clickListener != null) {
                clickListener.onPermissionClick(items.get(position));
            }
        });
        return new AlertDialog.Builder(requireContext()).setView(list).create();
    }
}
