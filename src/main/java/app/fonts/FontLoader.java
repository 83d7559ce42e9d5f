/*
 * Resolves a font family to a Typeface, first from a shared 16-entry LRU cache and otherwise by
 * asking FontProviderHelper for font files and building a typeface from them with TypefaceFactory.
 * Each outcome comes back as a FontResult: status 0 carries a typeface, and any nonzero status
 * carries none. The class also holds a background executor and a map of waiting callback lists
 * keyed by request string, guarded by requestLock, which PendingRequestCompleter drains.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import collection.LruCache;
import collection.SimpleArrayMap;
import typefaces.TypefaceFactory;
import util.ResultCallback;

/**
 * Loads typefaces from a font provider and caches successful results.
 */
public class FontLoader {
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    public static final ExecutorService executor;
    public static final Object requestLock;
    /**
     * Holds the callbacks waiting on one request, keyed by request string. PendingRequestCompleter
     * reads and removes entries only while holding requestLock.
     */
    public static final SimpleArrayMap<String, ArrayList<ResultCallback<FontResult>>> pendingRequests;

    static {
        var fontThreadFactory = new NamedThreadFactory("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND);
        // With zero core threads, one maximum thread and an unbounded queue, tasks run one at a
        // time on a single background thread that exits after 10 seconds idle.
        var fontExecutor = new ThreadPoolExecutor((int) 0, (int) 1, (long) 10000,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), fontThreadFactory);
        fontExecutor.allowCoreThreadTimeOut(true);
        executor = fontExecutor;
        requestLock = new Object();
        pendingRequests = new SimpleArrayMap<>();
    }

    /**
     * Returns the result of requesting the font family in the given style.
     */
    public static FontResult fetchTypeface(String family, Context context, FontRequest request, int style) {
        // The cache is keyed by family alone, so a hit returns the cached typeface whatever style
        // is asked for.
        var typeface = typefaceCache.get(family);

        if (typeface != null) {
            return new FontResult(typeface);
        }

        PackageInfo packageInfo;
        try {
            packageInfo = FontProviderHelper.fetchFonts(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found maps to status -1.
            return new FontResult(-1);
        }

        // Reduces the provider result to one status. 0 means go on, provider code 1 becomes -2,
        // and any other provider code becomes -3.
        int statusCode = switch (packageInfo.resultCode) {
            // Entries are scanned in order, stopping at the first nonzero entry code; positive
            // codes are kept and negative ones become -3. For example, codes [0, 2, -1] give 2 and
            // [0, -5] give -3, while a null or empty array gives 1.
            case 0 -> {
                // No font files at all
                int s = 1;
                var files = packageInfo.entries;
                if (files != null && files.length != 0) {
                    s = 0;
                    for (FontFileEntry file : files) {
                        int anotherStatus = file.resultCode;
                        if (anotherStatus == 0) {
                            continue;
                        }
                        s = (anotherStatus < 0) ? -3 : anotherStatus;
                        break;
                    }
                }
                yield s;
            }
            case 1 -> -2;
            default -> -3;
        };

        if (statusCode != 0) {
            return new FontResult(statusCode);
        }

        var files = packageInfo.entries;

        // A null typeface from the factory is reported as -3. Only non-null typefaces are cached,
        // under the family key.
        typeface = TypefaceFactory.impl.createFromFontInfo(context, null, files, style);
        if (typeface != null) {
            typefaceCache.put(family, typeface);
            return new FontResult(typeface);
        } else {
            return new FontResult(-3);
        }
    }

    public static final class FontResult {
        public final Typeface typeface;
        public final int statusCode;

        /**
         * Create a FontResult with appropriate status code.
         */
        public FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        /**
         * Create FontResult in case of success.
         */
        @SuppressLint("WrongConstant")
        public FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }
    }
}
