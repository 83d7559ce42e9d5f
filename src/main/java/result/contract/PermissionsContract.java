/*
 * Requests a set of permissions through the androidx REQUEST_PERMISSIONS action and reports a
 * grant flag for each one. getSynchronousResult avoids launching when the input is empty or every
 * permission is already granted. Otherwise parseResult reads the returned name and grant-code
 * arrays.
 */
package result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import s6.h_2;
import s6.o_2;
import s6.r_2;
import s6.y;

/**
 * An {@link ActivityResultContract} that requests a set of permissions and reports
 * for each of them whether it was granted.
 */
public final class PermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    @Override
    public Result<Map<String, Boolean>> getSynchronousResult(Context context,
                                                             String[] input) {
        // Empty input yields a result at once, so nothing is launched.
        if (input.length == 0) {
            return new Result<>((Map<String, Boolean>) (Map) r_2.o);
        }
        boolean allGranted = true;
        for (String p : input) {
            // One permission that is not granted is enough to need a launch, so the loop stops
            // there.
            if (a0.a_2.a(context, p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            // The capacity is floored at 16. Every input permission maps to true.
            int capacity = p5.a_2.q(input.length);
            Map<String, Boolean> result = new LinkedHashMap<>(
                    capacity < 16 ? 16 : capacity);
            for (String element : input) {
                result.put(element, true);
            }
            return new Result<>(result);
        }
        // Null tells the caller that the request activity has to be launched.
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(final int resultCode, Intent intent) {
        // A non-OK code, missing data or a missing array all return the same fallback value as
        // empty input.
        if (resultCode != Activity.RESULT_OK) {
            return (Map<String, Boolean>) (Map) r_2.o;
        }
        if (intent == null) {
            return (Map<String, Boolean>) (Map) r_2.o;
        }

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

        if (grantResults == null || permissions == null) {
            return (Map<String, Boolean>) (Map) r_2.o;
        }

        // Codes become booleans in array order, so index i stays aligned with permissions[i].
        List<Boolean> result = new ArrayList<>(grantResults.length);
        for (int grantResult : grantResults) {
            result.add(grantResult == PackageManager.PERMISSION_GRANTED);
        }
        return y.G(o_2.k1(h_2.s1(permissions), result));
    }
}
