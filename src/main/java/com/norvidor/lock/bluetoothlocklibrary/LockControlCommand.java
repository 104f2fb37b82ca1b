/*
 * Built only inside the package or by subclasses. The frame array is stored as passed, not copied,
 * so later changes to that array change the command.
 */
package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 一条发往门锁的命令: 帧数据, 消息id, 以及回复要按哪种类型解析
 */
public class LockControlCommand {
    public final byte[] command;
    public final int controlID;
    protected final LockProtocolParser.CONTROLTYPE controltype;

    protected LockControlCommand(byte[] command, int controlID, LockProtocolParser.CONTROLTYPE controltype) {
        this.command = command;
        this.controlID = controlID;
        this.controltype = controltype;
    }
}
