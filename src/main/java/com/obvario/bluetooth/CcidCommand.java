package com.obvario.bluetooth;

/**
 * A CCID message (USB CCID bulk message): a 10-byte header (message type, data length as a
 * little-endian int, slot, sequence number and three message-specific bytes, which are
 * bStatus, bError and bSpecific in the reader's answers) followed by the data.
 * Shared by the reader classes, which send the commands and parse the answers.
 */
class CcidCommand {

    /** Commands sent to the reader. */
    static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
    static final byte PC_TO_RDR_ESCAPE = 0x6B;
    static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;

    /** Answers of the reader. */
    static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    static final byte RDR_TO_PC_SLOT_STATUS = (byte) 0x81;
    static final byte RDR_TO_PC_ESCAPE = (byte) 0x83;
    static final byte RDR_TO_PC_NOTIFY_SLOT_CHANGE = 0x50;

    static final int HEADER_LENGTH = 10;

    /** bStatus: bmCommandStatus (bits 6-7) 1 means the command failed; bmICCStatus is bits 0-1. */
    static final int STATUS_FAILED = 0x40;

    final byte type;
    final byte seq;
    final byte[] data;
    /** bStatus and bError of an answer. */
    int status;
    int error;

    CcidCommand(byte type, byte seq, byte[] data) {
        this.type = type;
        this.seq = seq;
        this.data = data == null ? new byte[0] : data;
    }

    /** The message's bytes, header and data. */
    byte[] toBytes() {
        byte[] out = new byte[HEADER_LENGTH + data.length];
        out[0] = type;
        for (int i = 0; i < 4; i++)
            out[1 + i] = (byte) (data.length >> (8 * i));
        out[6] = seq;
        System.arraycopy(data, 0, out, HEADER_LENGTH, data.length);
        return out;
    }

    /** Whether the answer reports a failed command. */
    boolean failed() {
        return (status & STATUS_FAILED) != 0;
    }

    /**
     * Parses a message; bytes after its data (padding) are ignored.
     * A NotifySlotChange is two bytes: its type and bmSlotICCState (bit 0: a card is present).
     *
     * @return the message, or <code>null</code> if the bytes are not a whole message
     */
    static CcidCommand parse(byte[] bytes) {
        if (bytes == null || bytes.length < 2)
            return null;
        if (bytes[0] == RDR_TO_PC_NOTIFY_SLOT_CHANGE) {
            CcidCommand notify = new CcidCommand(bytes[0], (byte) 0, new byte[]{bytes[1]});
            notify.status = bytes[1] & 0xFF;
            return notify;
        }
        if (bytes.length < HEADER_LENGTH)
            return null;
        long length = 0;
        for (int i = 0; i < 4; i++)
            length |= (bytes[1 + i] & 0xFFL) << (8 * i);
        if (length > bytes.length - HEADER_LENGTH)
            return null;
        byte[] data = new byte[(int) length];
        System.arraycopy(bytes, HEADER_LENGTH, data, 0, data.length);
        CcidCommand message = new CcidCommand(bytes[0], bytes[6], data);
        message.status = bytes[7] & 0xFF;
        message.error = bytes[8] & 0xFF;
        return message;
    }
}
