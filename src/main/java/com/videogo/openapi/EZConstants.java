package com.videogo.openapi;

/**
 * The SDK's enumerations and the values the cloud API takes for them.
 */
public class EZConstants {

    /** PTZ direction, sent as "direction". */
    public enum EZPTZCommand {
        EZPTZCommandUp(0),
        EZPTZCommandDown(1),
        EZPTZCommandLeft(2),
        EZPTZCommandRight(3);

        private final int command;

        EZPTZCommand(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }
    }

    public enum EZPTZAction {
        EZPTZActionSTART,
        EZPTZActionSTOP
    }

    /** Message kind, sent as "type" of the unread count. */
    public enum EZMessageType {
        EZMessageTypeAlarm(1),
        EZMessageTypeLeave(2);

        private final int messageType;

        EZMessageType(int messageType) {
            this.messageType = messageType;
        }

        public int getMessageType() {
            return messageType;
        }
    }

    public enum EZAlarmStatus {
        EZAlarmStatusUnRead,
        EZAlarmStatusRead
    }

    /** Arming state, sent as "isDefence". */
    public enum EZDefenceStatus {
        EZDefence_OFF(0),
        EZDefence_ON(1);

        private final int status;

        EZDefenceStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    public enum EZMessageStatus {
        EZMessageStatusUnRead,
        EZMessageStatusRead
    }
}
