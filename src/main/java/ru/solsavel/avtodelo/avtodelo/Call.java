package ru.solsavel.avtodelo.avtodelo;

import java.io.Serializable;
import java.util.Date;

/**
 * One call made from the app, kept in the "callHistory" list of the MAIN_STORAGE preferences.
 */
public class Call implements Serializable {
    /**
     * Kept fixed so that call lists already saved in preferences still read back after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    String name;
    String phone;
    Date date;

    public Call(String name, String phone, Date date) {
        this.name = name;
        this.phone = phone;
        this.date = date;
    }
}
