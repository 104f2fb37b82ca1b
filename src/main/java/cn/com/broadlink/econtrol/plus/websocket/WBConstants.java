package cn.com.broadlink.econtrol.plus.websocket;

/**
 * 长链接类型
 * 消息类型
 */
public class WBConstants {

    // 消息类型
    public interface MessageType {
        //初始化
        String INIT = "init";
        //ping包
        String PING = "ping";
        //订阅设备信息
        String SUBSCIBE = "sub";
        //重置设备订阅信息
        String SUBSCIBE_RESET = "subreset";
        //重置设备订阅信息返回结果
        String SUBSCIBE_RESET_RT = "subresetk";
        //取消订阅列表
        String UNSUBSCIBE = "unsub";
        //推送码
        String PUSH = "push";
        //同步转发控制命令
        String TRANSIT_CONTROL = "transit.opencontrol";
        //同步转发控制命令返回结果
        String TRANSIT_CONTROL_RT = "transit.opencontrolk";
    }

    //推送topic
    public interface Topic {
        //设备状态推送
        String PUSH_DEV = "devpush";

        // 场景状态推送
        String STATUS_EXECUTE_STATUS = "scenestatus";
    }

}
