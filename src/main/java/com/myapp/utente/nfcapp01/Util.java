package com.myapp.utente.nfcapp01;

import android.widget.EditText;

/** Conversioni tra byte e testo esadecimale usate con i lettori ACR */
class Util {

    /** Byte in esadecimale maiuscolo separati da uno spazio, es. "90 00" */
    static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Byte del testo esadecimale di una EditText, null se non e' esadecimale */
    static byte[] getEditTextinHexBytes(EditText editText) {
        return getTextinHexBytes(editText.getText().toString());
    }

    /** Byte di un testo esadecimale (spazi ignorati), null se non e' esadecimale a byte interi */
    static byte[] getTextinHexBytes(String text) {
        String hex = text.replace(" ", "");
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Caratteri di un testo esadecimale */
    static String hexToASCIIString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2)
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return sb.toString();
    }
}
