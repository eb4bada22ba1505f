package com.myapp.utente.nfcapp01;

/**
 * Nomi e campi della table per il Database */
public class DatabaseStrings {
    /** Nome database */
    static final String DBNAME ="TAGSAPP";
    /** Table sul database: Tags */
    static final String TBL_NAME = "Tags";
    /** Fields per la table Tags */
    static final String FIELD_ID = "_id";
    /** Fields per l'Uid del tag (non univoco) */
    static final String FIELD_IDTAG ="idTag";
    /** Field per il content del tag */
    static final String FIELD_CONTENT = "Content";
    /** Field per registrare la data e ora scan del tag  */
    static final String FIELD_TIME = "Time";
    /** Field per registrare il nome del gruppo a cui appartiene il tag */
    static final String FIELD_TGRIDNAME = "TGridName";
    /** Field per memorizzare se il tag è stato inserito/firmato in un raggruppamento */
    static final String FIELD_SIGNED = "Signed";
    /** Field per memorizzare la data e orario della firma del tag */
    static final String FIELD_SIGNED_TIME = "SignedTime";
    /** Field per memorizzare l'ID del raggruppamento */
    static final String FIELD_TGRIDID ="TGridId";

    /** Table per i gruppi */
    /** Table dedicata al nome Raggruppamenti*/
    static final String TBL_NAME_GRID = "Grids";
    /** Fields per la table Grids */
    static final String FIELD_TIMEG = "TimeG";
    /** Fields per la data dell'ultimo upload */
    static final String FIELD_TIMELASTUP = "TimeLastUpG";
    /** Fields per il nome del gruppo di tags */
    static final String FIELD_NAMEG = "Content";

    /** Table per gli indirizzi email */
    /** Table dedicata agli indirizzi email*/
    static final String TBL_NAME_EMAIL = "EmailsAddresses";
    /** Fields per la table EmailsAddresses */
    static final String FIELD_EMAIL = "Email";
}
