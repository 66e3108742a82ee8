/*
 * Lists the app's views, each with a string resource id and a built-in label. The two toString
 * overloads that take a Context or Resources look up the resource once and cache it in the
 * constant; plain toString returns the cached text once a lookup has run, otherwise the built-in
 * label.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.res.Resources;

import evlator.klack.base.R;

public enum KlackViewEnum {

    klack(R.string.textKlackViewKlack, "Programm"),
    sender(R.string.textKlackViewSender, "Sender"),
    highlights(R.string.textKlackViewHighlights, "Highlights"),
    genres(R.string.textKlackViewGenres, "Genres"),
    tvplaner(R.string.textKlackViewTVPlaner, "TV-Planer"),
    search(R.string.textKlackViewSearch, "Suche"),
    myklack(R.string.textKlackViewMyKlack, "MyKLACK"),
    impressum(R.string.textKlackViewImpressum, "Impressum"),
    contact(R.string.textKlackViewContact, "Kontakt"),
    magazine(R.string.textKlackViewMagazine, "Magazin"),
    overview(R.string.textKlackViewOverview, "Übersicht"),
    alarm(R.string.textKlackViewAlarm, "Alarm"),
    exit(R.string.textKlackViewExit, "Exit");

    private String aText;
    /**
     * Enum constants exist once per process, so the first resolved string stays cached for every
     * later caller.
     */
    private String aResText;
    public int textResId;

    KlackViewEnum(int textResId, String text) {
        aText = text;
        this.textResId = textResId;
    }

    public String toString(Context context) {
        // The lookup runs only when nothing is cached yet; later calls return the first result.
        if (aResText==null) aResText = context.getString(textResId);
        return aResText;
    }

    public String toString(Resources resources) {
        if (aResText==null) aResText = resources.getString(textResId);
        return aResText;
    }

    @Override
    public String toString() {
        if (aResText != null) return aResText;
        return aText;
    }
}
