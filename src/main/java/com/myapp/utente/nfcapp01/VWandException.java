package com.myapp.utente.nfcapp01;

/**
 * Classe che gestisce le eccezioni
 */
class VWandException extends Exception {
    private static final long serialVersionUID = 1L;
    VWandException(String reason) {
        super(reason);
    }
}
