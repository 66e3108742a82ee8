/*
 * Caches Typeface objects per application context, loaded either from font folders in the assets
 * or from raw resources. getAssetTypeface builds an AssetTypefaceData on first use, with
 * density-ordered folders whose listings are read lazily. The first request for a name scans those
 * folders for the normal, bold, italic and bold-italic files, stores a four-slot array indexed by
 * style, then calls itself to serve the request from that array and fill missing styles by
 * fallback. getRawTypeface copies a raw resource to a temporary file in the cache directory,
 * creates the typeface from it and caches it by resource id.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * cache typefaces in main memory
 */
public final class TypefaceCache {
    /**
     * Per-context asset state: fonts maps a lower-cased name to a four-slot array indexed by
     * Typeface style, or to null when a scan found nothing; dirs maps each folder to its file
     * listing, null until first listed, and folders are dropped once empty or unreadable.
     */
    private static class AssetTypefaceData {
        LinkedHashMap<String, Typeface[]> fonts;
        LinkedHashMap<String, String[]> dirs;

        public AssetTypefaceData(final Context pContext) {
            fonts = new LinkedHashMap<String, Typeface[]>();
            dirs = new LinkedHashMap<String, String[]>();

            // determine directories to scan, best matching density first
            final LinkedHashSet<String> folders = new LinkedHashSet<String>();
            // Folders at or below the device density come first, best match leading. For example,
            // at 320 dpi the order starts fonts-xhdpi, fonts-hdpi, fonts-mdpi, fonts-ldpi, fonts.
            final int density = pContext.getResources().getDisplayMetrics().densityDpi;
            if (density >= DisplayMetrics.DENSITY_XXHIGH) folders.add("fonts-xxhdpi");
            if (density >= DisplayMetrics.DENSITY_XHIGH) folders.add("fonts-xhdpi");
            if (density >= 213) folders.add("fonts-hdpi");
            if (density >= DisplayMetrics.DENSITY_MEDIUM) folders.add("fonts-mdpi");
            folders.add("fonts-ldpi");

            folders.add("fonts");

            // prepare scan for missing fonts
            folders.add("fonts-mdpi");
            // LinkedHashSet ignores repeated adds and keeps the first insertion position, so these
            // lines only append folders above the device density after "fonts"; at 320 dpi only
            // fonts-xxhdpi is appended.
            folders.add("fonts-hdpi");
            folders.add("fonts-xhdpi");
            folders.add("fonts-xxhdpi");

            // filter out non-existent folders, as well as failed access of assets
            final AssetManager assets = pContext.getAssets();
            try {
                if (assets != null) {
                    String[] dirfiles = assets.list("");
                    if (dirfiles != null) {
                        // retainAll keeps the set's order and drops any folder that is not a
                        // top-level asset entry; each kept folder gets a null listing, to be read
                        // on the first scan.
                        folders.retainAll(Arrays.asList(dirfiles));

                        for (String folder : folders) {
                            dirs.put(folder, null);
                        }
                    }
                }
            } catch (IOException e) {
                // no folders to scan
            }
        }
    }

  //===========================================================================

    private static class RawTypefaceData {
        SparseArray<Typeface> fonts;

        public RawTypefaceData() {
            fonts = new SparseArray<Typeface>();
        }
    }

  //===========================================================================

    private static WeakHashMap<Context, AssetTypefaceData> aAssetFonts = new WeakHashMap<Context, AssetTypefaceData>();
    private static WeakHashMap<Context, RawTypefaceData>   aRawFonts   = new WeakHashMap<Context, RawTypefaceData>();

    /**
     * Not instantiable; all access goes through the static methods.
     */
    private TypefaceCache() { ; }

    /**
     * Returns null for a null or empty name, a style outside NORMAL..BOLD_ITALIC, or when no
     * usable file exists; the name is matched case-insensitively through English lower-casing.
     */
    public static Typeface getAssetTypeface(final Context context, final String name, final int style) {
        Typeface result = null;

        if (name != null && style >= 0 && style <= Typeface.BOLD_ITALIC && name.length() != 0) {
            // get cache for Assets.
            AssetTypefaceData cache = aAssetFonts.get(context.getApplicationContext());

            // The cache is keyed by the application context, but the folder order comes from the
            // density of the context passed on the first call.
            if (cache == null) {
                cache = new AssetTypefaceData(context);
                aAssetFonts.put(context.getApplicationContext(), cache);
            }

            final String fontname = name.toLowerCase(Locale.ENGLISH);

            // containsKey separates "already scanned" from "never scanned", because a scan that
            // found no files stores a null array under the name.
            if (cache.fonts.containsKey(fontname)) {
                final Typeface[] entries = cache.fonts.get(fontname);

                if (entries != null) {
                    // A missing style falls back to a loaded one, and the fallback is written into
                    // the slot so later calls hit it directly without logging again.
                    if (entries[style] != null) result = entries[style];
                    else if (style == Typeface.BOLD_ITALIC) {
                        // Bold-italic tries italic, then normal, then bold; bold and italic fall
                        // back only to normal.
                        if (entries[Typeface.ITALIC     ] != null) {
                            Log.w(TypefaceCache.class, "no " + fontname + " [bold-italic] - using " + fontname + " [italic]");
                            result = entries[Typeface.ITALIC     ];

                            entries[Typeface.BOLD_ITALIC] = result;
                        }
                        else if (entries[Typeface.NORMAL     ] != null) {
                            Log.w(TypefaceCache.class, "no " + fontname + " [bold-italic] - using " + fontname + " [normal]");
                            result = entries[Typeface.NORMAL     ];

                            entries[Typeface.BOLD_ITALIC] = result;
                        }
                        else if (entries[Typeface.BOLD      ] != null) {
                            Log.w(TypefaceCache.class, "no " + fontname + " [bold-italic] - using " + fontname + " [bold]");
                            result = entries[Typeface.BOLD      ];

                            entries[Typeface.BOLD_ITALIC] = result;
                        }
                    } else if (style == Typeface.BOLD       ) {
                        if (entries[Typeface.NORMAL     ]  != null) {
                            Log.w(TypefaceCache.class, "no " + fontname + " [bold] - using " + fontname + " [normal]");
                            result = entries[Typeface.NORMAL     ];

                            entries[Typeface.BOLD] = result;
                        }
                    } else if (style == Typeface.ITALIC) {
                        if (entries[Typeface.NORMAL     ] != null) {
                            Log.w(TypefaceCache.class, "no " + fontname + " [italic] - using " + fontname + " [normal]");
                            result = entries[Typeface.NORMAL     ];

                            entries[Typeface.ITALIC] = result;
                        }
                    }

                    if (result == null)
                        Log.e(TypefaceCache.class, "failed to get " + fontname + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] - no adaption");
                } else
                    Log.e(TypefaceCache.class, "failed to get " + fontname + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] - no fonts by that name found");
            } else {
                final AssetManager assets = context.getAssets();
                Typeface[] entries = null;

                try {
                    final String   fontnamenormal     = fontname + ".";
                    final String   fontnamebold       = fontname + "_bold.";
                    final String   fontnameitalic     = fontname + "_italic.";
                    final String   fontnameitalicbold = fontname + "_bold_italic.";
                    boolean        normal     = false;
                    boolean        bold       = false;
                    boolean        italic     = false;
                    boolean        italicbold = false;

                    // The loop walks an array copy of the entries because folders are removed from
                    // dirs while scanning.
                    for (Map.Entry<String, String[]> entry : cache.dirs.entrySet().toArray(new Map.Entry[0])) {
                        String[] files = entry.getValue();

                        // A folder is listed only once; an empty listing or an IOException removes
                        // it for good, so it is never listed again.
                        if (files == null) {
                            try {
                                files = assets.list(entry.getKey());

                                if (files != null && files.length > 0)
                                    entry.setValue(files);
                                else {
                                    cache.dirs.remove(entry.getKey());
                                    continue;
                                }
                            } catch (IOException e) {
                                cache.dirs.remove(entry.getKey());
                                continue;
                            }
                        }

                        // Prefixes include the separator, so for "roboto" the file
                        // "roboto_bold.ttf" matches only the bold prefix and
                        // "roboto_bold_italic.ttf" only the bold-italic prefix. Each prefix stops
                        // matching once its flag is set.
                        for (int idx = 0; idx < files.length; idx++) {
                            final String  filename = files[idx].toLowerCase(Locale.ENGLISH);
                            final boolean use      = (!normal     && filename.startsWith(   fontnamenormal    )) ||
                                                     (!bold       && filename.startsWith(   fontnamebold      )) ||
                                                     (!italic     && filename.startsWith(   fontnameitalic    )) ||
                                                     (!italicbold && filename.startsWith(   fontnameitalicbold)) ;

                            if (use) {
                                try {
                                    final Typeface tf = Typeface.createFromAsset(assets, entry.getKey() + "/" + files[idx]);

                                    if (tf != null) {
                                        if (entries == null) entries = new Typeface[4];

                                        // The slot is chosen by the style the loaded font reports,
                                        // while the flags follow the file name.
                                        final int     typestyle = tf.getStyle();

                                        // Because folders are visited best density first, the
                                        // first font seen for a style is kept and later ones are
                                        // only logged.
                                        if (entries[typestyle] == null) {
                                            entries[typestyle] = tf;
                                            normal     |=      filename.startsWith(   fontnamenormal    );
                                            bold       |=      filename.startsWith(   fontnamebold      );
                                            italic     |=      filename.startsWith(   fontnameitalic    );
                                            italicbold |=      filename.startsWith(   fontnameitalicbold);
                                        } else
                                            Log.w(TypefaceCache.class, "duplicate " + fontname + " [" + (typestyle == Typeface.NORMAL ? "normal" : typestyle == Typeface.BOLD ? "bold" : typestyle == Typeface.ITALIC ? "italic" : typestyle == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "] seen");
                                    }
                                } catch (final Throwable e) {
                                    Log.e(TypefaceCache.class, e);
                                }

                                // remove entry if no more files or replace rest, if not last entry
                                if (files.length == 1) {
                                    // A matched file is removed from its folder listing even when
                                    // loading failed, so scans for other names skip it. Stepping
                                    // idx back revisits the element that shifted into this
                                    // position. A folder whose last file was taken is removed.
                                    cache.dirs.remove(entry.getKey());
                                } else {
                                    files = Helper.remove(files, idx, 1);
                                    entry.setValue(files);
                                    idx = idx - 1;
                                }
                            }

                            // stop early
                            if (normal && bold && italic && italicbold)
                                break;
                        }

                        // stop early
                        if (normal && bold && italic && italicbold)
                            break;
                    }
                } catch (Throwable e) {
                    Log.e(TypefaceCache.class, e);
                }

                // The array is stored even when null, so a name with no files is never scanned
                // again.
                cache.fonts.put(fontname, entries);

                // now served from the cache
                result = getAssetTypeface(context, fontname, style);
            }
        } else
            Log.e(TypefaceCache.class, "wrong call - " + name + " [" + (style == Typeface.NORMAL ? "normal" : style == Typeface.BOLD ? "bold" : style == Typeface.ITALIC ? "italic" : style == Typeface.BOLD_ITALIC ? "bold-italic" : "unknown") + "]");

        return result;
    }

    /**
     * Raw fonts are cached by resource id in a SparseArray per application context.
     */
    public static Typeface getRawTypeface(final Context context, final int resource) {
        Typeface result = null;

        // get cache for raws.
        RawTypefaceData cache = aRawFonts.get(context.getApplicationContext());

        if (cache == null) {
            cache = new RawTypefaceData();
            aRawFonts.put(context.getApplicationContext(), cache);
        }

        // A negative index means the resource has not been loaded successfully yet.
        int idx = cache.fonts.indexOfKey(resource);

        if (idx < 0) {
            // The font is loaded through a file on disk; if no temporary file can be created, null
            // is returned and nothing is cached, so a later call tries again.
            final File temp = FileManager.createRandomFile("typefacecache_", "", context.getCacheDir());

            if (temp != null) {
                final InputStream ins = context.getResources().openRawResource(resource);
                try {
                    // When copying the stream fails, result stays null and is not cached, so the
                    // next call retries.
                    if (FileManager.putContent(temp, ins)) {
                        result = Typeface.createFromFile(temp);
                        cache.fonts.put(resource, result);
                    }
                } finally {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        Log.e(TypefaceCache.class, e);
                    }
                    // The temporary file is deleted whether or not the typeface was created.
                    temp.delete();
                }
            }
        } else
            result = cache.fonts.valueAt(idx);

        return result;
    }
}
