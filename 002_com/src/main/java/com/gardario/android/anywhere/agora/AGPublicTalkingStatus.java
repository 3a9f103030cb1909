/*
 * Lists the four public-channel talking states, each holding a fixed int code from 0 to 3 that
 * getStatus returns.
 */
package com.gardario.android.anywhere.agora;

/**
 * 公共频道中的对话状态
 */
public enum AGPublicTalkingStatus {
    /** 初始状态 */
    PUBLIC_TALKING_STATUS_INITIAL(0x00),

    /** 举手申请状态 */
    PUBLIC_TALKING_STATUS_RAISING(0x01),

    /** 排队状态 */
    PUBLIC_TALKING_STATUS_IN_QUEUE(0x02),

    /** 正在说话状态 */
    PUBLIC_TALKING_STATUS_TALKING(0x03);

    private final int status;

    AGPublicTalkingStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
