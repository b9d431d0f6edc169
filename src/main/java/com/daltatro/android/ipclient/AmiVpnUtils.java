/*
 * Helpers for an Android VPN client that resolve storage directories, check permissions, map
 * numeric error codes to localized text, show toasts and alert dialogs, build preconfigured input
 * fields, share log files and check files against a hash list. Every dialog helper ends in
 * amiShowMessageBox, and the error helpers first turn a code into text with amiGetErrorCodeText.
 * The hash checks read a raw resource into memory with amiCheckHashGetHashBuf and hand it to
 * native methods. Those checks are instance methods, so they need an AmiVpnUtils object;
 * everything else is static. The only shared data is the constant error table.
 */
package com.daltatro.android.ipclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/**
 * Static helpers plus instance hash checks; no instance fields, so any instance will do for the
 * native calls.
 */
public class AmiVpnUtils {
    /**
     * Success code; it is also the first entry of NERRORS, so a zero result maps to its own
     * message instead of the unknown-error text.
     */
    public static final int NERROR_OK = 0;

    /**
     * finishAndRemoveTask also drops the task from the recents list.
     */
    public static void amiQuitApplication(Activity activity) {
        // Gives CANCELED to any caller waiting on this activity's result before the task closes.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finishAndRemoveTask();
    }

    /**
     * Absolute path of the app-private internal files directory; it needs no storage permission
     * and is never null for a valid context.
     */
    public static String amiGetFilesDir(Context context)    {

        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the app-specific external files directory when external storage is mounted, or else
     * the internal files directory; the log helpers below look for their files here.
     */
    public static String amiGetPublicFilesDir(Context context) {
        String strDir;

        // Only the MEDIA_MOUNTED state counts; read-only mounts and other states fall back to
        // internal storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            strDir = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            strDir = context.getFilesDir().getAbsolutePath();
        }

        return strDir;
    }

    /**
     * Returns whether perm is granted to this package right now; when it is not and bSilently is
     * false, it also shows an OK/Cancel box whose OK button opens the app's settings page. The box
     * does not block, so the result reflects the state at call time, not the user's later choice.
     */
    public static boolean amiGetPermission(Context context, String perm, boolean bSilently) {
        try {
            boolean bGranted;
            PackageManager pm = context.getPackageManager();
            PermissionInfo pi;

            // Throws NameNotFoundException for a permission name the system does not know, which
            // ends in the catch below.
            pi = pm.getPermissionInfo(perm, 0);

            // Granted already?
            bGranted = pm.checkPermission(perm, context.getPackageName()) ==
                    PackageManager.PERMISSION_GRANTED;

            if (!bGranted && !bSilently)
            {
                String text;

                // Builds the message line by line; for a permission with label and description it
                // reads: not-granted text, newline, label, newline, description in parentheses,
                // newline, permission name in parentheses.
                text = context.getString(R.string.perm_not_granted);
                if (pi.loadLabel(pm) != null)
                    text += "\n" + pi.loadLabel(pm);
                if (pi.loadDescription(pm) != null)
                    text += "\n(" + pi.loadDescription(pm) + ")";
                text += "\n(" + perm + ")";

                // Passes no button text with a listener, so amiShowMessageBox labels the positive
                // button with the default OK text; Cancel has no listener and just closes the box.
                amiShowMessageBox_OKCANCEL(context, null, text, new msgBoxOnClickListener() {
                    public boolean onClick(int which) {
                        try {
                            // Open the app's settings page
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (Exception ex)
                        {}
                        // True tells the dialog to close after OK, even if the settings page could
                        // not be started.
                        return true;
                    }
                }, null);
            }
            // Returned at once, while the dialog may still be on screen.
            return bGranted;
        } catch (Exception ex)
        {
            // Permission info unavailable: treat as granted
            return true;
        }
    }

    /**
     * Named codes used by callers and by the hash checks below; each also appears in NERRORS with
     * its message resource.
     */
    public static final int NERROR_REGINFOWRONGPIN = 40;
    public static final int NERROR_REGINFOWRONGPIN_LASTATTEMPT = 41;
    public static final int NERROR_REGINFOWRONGPIN_DELETED = 42;
    public static final int NERROR_KEYSOKENTERPIN = 49;
    public static final int NERROR_HASHWRONGHASH = 52;
    public static final int NERROR_SERIALSUPPORTEND = 44;
    public static final int NERROR_SYNERR_NORADIUSINFO = 57;
    public static final int NERROR_SYNERR_BADAUXSERIAL = 61;
    public static final int NERROR_NATIVEEXCEPTION = 333;
    public static final int NERROR_SYNERR_RADREJECT = 110;

    // Messages
    public static final int[][] NERRORS = new int[][] {
            {NERROR_OK,R.string.NERROR_OK},
            {1,R.string.NERROR_WRONGPARAMS},
            {2,R.string.NERROR_NOMEM},
            {3,R.string.NERROR_CALLJAVAFUNC},
            {4,R.string.NERROR_VPNCANTPROTECTSOCKET},
            {5,R.string.NERROR_VPNCANTCREATEVPNINTERFACE},
            {6,R.string.NERROR_VPNCANTCREATEVPNINTERFACE_NOTUNDEVICE},
            {7,R.string.NERROR_FILECANTOPEN},
            {8,R.string.NERROR_FILECANTREAD},
            {9,R.string.NERROR_FILECANTWRITE},
            {10,R.string.NERROR_FILECANTDELETE},
            {11,R.string.NERROR_FILECANTGETSTAT},
            {12,R.string.NERROR_FILECANTRENAME},
            {13,R.string.NERROR_THREADCANTSTART},
            {14,R.string.NERROR_BIONOTINITED},
            {15,R.string.NERROR_FILTERWRONGFILERVER},
            {16,R.string.NERROR_FILTERCANTSTART},
            {17,R.string.NERROR_FILTERCANTCREATEADAPTER},
            {18,R.string.NERROR_FILTERCANTSETADAPTER},
            {19,R.string.NERROR_FPSUAUTHUNKNOWNERROR},
            {20,R.string.NERROR_FPSUWRONGCONNECTIONSTATE},
            {21,R.string.NERROR_FPSUWRONGPACKET},
            {22,R.string.NERROR_FPSUCANTCREATESOCKET},
            {23,R.string.NERROR_FPSUCANTCONNECTSOCKET},
            {24,R.string.NERROR_FPSUCANTGETSOCKETINFO},
            {25,R.string.NERROR_FPSUCANTSENDTOSOCKET},
            {26,R.string.NERROR_FPSUCANTGETIPBYDNS},
            {27,R.string.NERROR_REGINFOWRONGTYPE},
            {28,R.string.NERROR_REGINFOWRONGDATA},
            {29,R.string.NERROR_REGINFOWRONGNAME},
            {30,R.string.NERROR_REGINFOWRONGKEYTYPE},
            {31,R.string.NERROR_REGINFONOTSUPPKEYTYPE},
            {32,R.string.NERROR_REGINFOWRONGSERIALKEYTYPE},
            {33,R.string.NERROR_REGINFOCANTDECOMPRESS},
            {34,R.string.NERROR_REGINFOWRONGVER},
            {35,R.string.NERROR_REGINFOWRONGIMI},
            {36,R.string.NERROR_REGINFOWRONGCONFIG},
            {37,R.string.NERROR_REGINFOCANTFINDSAVED},
            {38,R.string.NERROR_REGINFOALREADYEXISTS},
            {39,R.string.NERROR_REGINFOBASEALREADYEXISTS},
            {NERROR_REGINFOWRONGPIN,R.string.NERROR_REGINFOWRONGPIN},
            {NERROR_REGINFOWRONGPIN_LASTATTEMPT,R.string.NERROR_REGINFOWRONGPIN_LASTATTEMPT},
            {NERROR_REGINFOWRONGPIN_DELETED,R.string.NERROR_REGINFOWRONGPIN_DELETED},
            {43,R.string.NERROR_SERIALWRONGOS},
            {NERROR_SERIALSUPPORTEND,R.string.NERROR_SERIALSUPPORTEND},
            {45,R.string.NERROR_SERIALNOTTHESAME},
            {46,R.string.NERROR_KEYSNOTTHESAME},
            {47,R.string.NERROR_KEYSWRONGSERIE},
            {48,R.string.NERROR_KEYSALREADYINSERTED},
            {NERROR_KEYSOKENTERPIN,R.string.NERROR_KEYSOKENTERPIN},
            {50,R.string.NERROR_KEYSNOTALLINSERTED},
            {51,R.string.NERROR_KEYSWRONGPIN},
            {NERROR_HASHWRONGHASH,R.string.NERROR_HASHWRONGHASH},
            {53,R.string.NERROR_LOGERR},
            {54,R.string.NERROR_LOGFULL},
            {55,R.string.NERROR_KEYSLINKCANTREAD},
            {56,R.string.NERROR_KEYSLINKCANTWRITE},
            {NERROR_SYNERR_NORADIUSINFO,R.string.NERROR_SYNERR_NORADIUSINFO},
            {58,R.string.NERROR_SYNERR_UNSUPPCRYPTO},
            {59,R.string.NERROR_SYNERR_NOAUXINFO},
            {60,R.string.NERROR_SYNERR_BADAUXSIZE},
            {NERROR_SYNERR_BADAUXSERIAL,R.string.NERROR_SYNERR_BADAUXSERIAL},
            {62,R.string.NERROR_SYNERR_BADAUX},
            {63,R.string.NERROR_SYNERR_DATASIZE},
            {64,R.string.NERROR_SYNERR_FPSUIMM},
            {65,R.string.NERROR_SYNERR_EBUKAIMM},
            {66,R.string.NERROR_SYNERR_EBUKADATA},
            {67,R.string.NERROR_SYNERR_APP},
            {68,R.string.NERROR_SYNERR_NOMEM},
            {69,R.string.NERROR_SYNERR_NOADAPTERS},
            {70,R.string.NERROR_SYNERR_UNK},
            {71,R.string.NERROR_SYNERR_STATE},
            {72,R.string.NERROR_SYNERR_OK},
            {73,R.string.NERROR_SYNERR_SYSID},
            {74,R.string.NERROR_SYNERR_GROUPID},
            {75,R.string.NERROR_SYNERR_USERID},
            {76,R.string.NERROR_SYNERR_SIZE},
            {77,R.string.NERROR_SYNERR_CONID},
            {78,R.string.NERROR_SYNERR_DYNCFGVER},
            {79,R.string.NERROR_SYNERR_DYNCFGSIZE},
            {80,R.string.NERROR_UPDFLTERR_NOCONNECT},
            {81,R.string.NERROR_UPDFLTERR_NOSUPPORT},
            {82,R.string.NERROR_UPDFLTERR_SENDUSED},
            {83,R.string.NERROR_UPDFLTERR_NOVPNADAPTER},
            {84,R.string.NERROR_UPDFLTERR_VPNADAPTERNOTREADY},
            {85,R.string.NERROR_UPDFLTERR_DATAREV},
            {86,R.string.NERROR_UPDFLTERR_DATANOREV},
            {88,R.string.NERROR_SYNERR_FPSUUNK},
            {89,R.string.NERROR_SYNERR_FPSUSYSTYPE},
            {90,R.string.NERROR_SYNERR_FPSUSYSID},
            {91,R.string.NERROR_SYNERR_FPSUGROUPID},
            {92,R.string.NERROR_SYNERR_FPSUUSERID},
            {93,R.string.NERROR_SYNERR_FPSUKEYVER},
            {94,R.string.NERROR_SYNERR_FPSUFEATURES},
            {95,R.string.NERROR_SYNERR_CPROHFPSU},
            {96,R.string.NERROR_SYNERR_CPROHLOCAL},
            {97,R.string.NERROR_SYNERR_FPSUSTARTTIME},
            {98,R.string.NERROR_SYNERR_FPSUSTOPTIME},
            {99,R.string.NERROR_SYNERR_PROHMACADDR},
            {100,R.string.NERROR_SYNERR_PROHIPSUBNET},
            {101,R.string.NERROR_SYNERR_PROHIPADDR},
            {102,R.string.NERROR_SYNERR_REQLONGNUM},
            {103,R.string.NERROR_SYNERR_CLIENTTOONEW},
            {104,R.string.NERROR_SYNERR_CLIENTTOOOLD},
            {105,R.string.NERROR_SYNERR_MOBLIMIT},
            {106,R.string.NERROR_SYNERR_RESERVED1},
            {107,R.string.NERROR_SYNERR_RESERVED2},
            {108,R.string.NERROR_SYNERR_BUKAVERSION},
            {109,R.string.NERROR_SYNERR_NOMAINKEY},
            {NERROR_SYNERR_RADREJECT,R.string.NERROR_SYNERR_RADREJECT},
            {111,R.string.NERROR_SYNERR_RADNOANSWER},
            {112,R.string.NERROR_SYNERR_BINDWRONG},
            {113,R.string.NERROR_SYNERR_BINDDBERR},
            {114,R.string.NERROR_SYNERR_WRONGRKLROLE},

            {NERROR_NATIVEEXCEPTION,R.string.NERROR_NATIVEEXCEPTION}
    };

    /**
     * Linear scan of NERRORS that returns the first row whose code matches. Example: 110 gives the
     * RADREJECT text, while 87 or any code above 114 other than 333 has no row and gives the
     * generic unknown-error text.
     */
    public static String amiGetErrorCodeText(Context context, int nErrorCode) {
        for (int i = 0; i < NERRORS.length; i++) {
            if (NERRORS[i][0] == nErrorCode)
                return context.getString(NERRORS[i][1]);
        }
        return context.getString(R.string.NERROR_UNKNOWN);
    }

    /**
     * Thin Toast wrapper; nDuration is Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void amiShowBubble(Context context, String szText, int nDuration) {
        Toast.makeText(context, szText, nDuration).show();
    }

    /**
     * Short toast from a string.
     */
    public static void amiShowBubble(Context context, String szText) {
        amiShowBubble(context, szText, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the string resource before delegating, so rStr must be a valid string id.
     */
    public static void amiShowBubble(Context context, int rStr, int nDuration) {

        amiShowBubble(context, context.getString(rStr), nDuration);
    }

    /**
     * Short toast from a string resource.
     */
    public static void amiShowBubble(Context context, int rStr) {
        amiShowBubble(context, context.getString(rStr), Toast.LENGTH_SHORT);
    }

    /**
     * Error toasts use the long duration so longer error texts stay readable.
     */
    public static void amiShowErrorBubble(Context context, int nErrorCode) {
        amiShowBubble(context, amiGetErrorCodeText(context, nErrorCode), Toast.LENGTH_LONG);
    }

    /**
     * Button callback for the message boxes; which is the AlertDialog.BUTTON_* constant of the
     * pressed button. A true return closes the dialog and false keeps it open, for example to let
     * the user correct input. The base implementation always returns true.
     */
    public static class msgBoxOnClickListener {
        public boolean onClick(int which) {
            return true;
        }
    }

    /**
     * Builds and shows a themed dialog with up to three buttons and an optional scrolling content
     * view, and returns it, or null when context is null. Buttons are added with null builder
     * listeners, and after show() each one gets its own view click listener. That replaces the
     * framework's auto-dismiss, so closing depends on the msgBoxOnClickListener result.
     */
    public static AlertDialog amiShowMessageBox(Context context,
                                                String szTitle, String szMsg,
                                                String szButton1, msgBoxOnClickListener pc1,
                                                String szButton2, msgBoxOnClickListener pc2,
                                                String szButton3, msgBoxOnClickListener pc3,
                                                View contentView) {
        if (context == null) return null;

        // The ContextThemeWrapper applies the app's amiAlertDialog style to the dialog and its
        // views.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.amiAlertDialog));

        // Every box shows the app window icon.
        builder.setIcon(R.drawable.wndicon);

        if (szTitle != null) {
            builder.setTitle(szTitle);
        } else {
            // A null title falls back to the app name.
            builder.setTitle(context.getString(R.string.app));
        }

        if (szMsg != null) {
            builder.setMessage(szMsg);
        }

        // The positive button is added when either its text or its listener is given; a listener
        // without text gets the default OK label.
        if (szButton1 != null || pc1 != null) {
            if (szButton1 == null) {
                szButton1 = context.getString(R.string.button_ok);
            }
            // The listener here is null; the real handler is attached after show().
            builder.setPositiveButton(szButton1, null);
        }

        // Same rule for the negative button, with Cancel as the default label.
        if (szButton2 != null || pc2 != null) {
            if (szButton2 == null) {
                szButton2 = context.getString(R.string.button_cancel);
            }
            builder.setNegativeButton(szButton2, null);
        }

        // The neutral button appears when its text or its listener is given, like the other two.
        if (szButton3 != null || pc3 != null) {
            builder.setNeutralButton(szButton3, null);
        }

        // The content is wrapped in a ScrollView so tall layouts stay reachable on small screens;
        // addView requires that contentView has no parent yet.
        if (contentView != null) {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.addView(contentView);

            // Padding is in raw pixels, so it looks smaller on dense screens.
            contentView.setPadding(10, 10, 10, 10);
            builder.setView(scrollView);
        }

        final AlertDialog dialog;

        dialog = builder.create();

        // show() must come before getButton, which returns null until the dialog has been created.
        dialog.show();

        Button b;
        // Final copies captured by the anonymous click listeners below.
        final msgBoxOnClickListener FpcPositive, FpcNegative, FpcNeutral;

        FpcPositive = pc1;
        // Null when no positive button was configured, in which case no handler is attached.
        b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            // Setting the button view's own listener replaces the dialog's internal handler, so
            // the dialog no longer closes automatically on click.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a callback the button simply closes the dialog; with one, the dialog
                    // closes only when onClick returns true.
                    if (FpcPositive == null) {
                        dialog.dismiss();
                    } else {
                        if (FpcPositive.onClick(AlertDialog.BUTTON_POSITIVE)) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }

        FpcNegative = pc2;
        // Same handling for the negative button, reporting BUTTON_NEGATIVE.
        b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FpcNegative == null) {
                        dialog.dismiss();
                    } else {
                        if (FpcNegative.onClick(AlertDialog.BUTTON_NEGATIVE)) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }

        FpcNeutral = pc3;
        // Same handling for the neutral button, reporting BUTTON_NEUTRAL.
        b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FpcNeutral == null) {
                        dialog.dismiss();
                    } else {
                        if (FpcNeutral.onClick(AlertDialog.BUTTON_NEUTRAL)) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }

        // Asks for the soft keyboard to show when the window gains focus, so input fields in
        // contentView are ready for typing; the window exists here because the dialog is already
        // showing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }


    /**
     * OK-only box; with a null listener the OK button just closes the dialog.
     */
    public static AlertDialog amiShowMessageBox_OK(Context context,
                                                   String szTitle, String szMsg,
                                                   View contentView) {
        return amiShowMessageBox(context, szTitle,
                szMsg, context.getString(R.string.button_ok), null,
                null, null, null, null, contentView);
    }


    /**
     * Passes null OK text with the listener, so the OK label comes from the default; Cancel has no
     * callback and only closes.
     */
    public static AlertDialog amiShowMessageBox_OKCANCEL(Context context,
                                                         String szTitle, String szMsg,
                                                         msgBoxOnClickListener OKlistener,
                                                         View contentView) {
        return amiShowMessageBox(context, szTitle,
                szMsg, null, OKlistener,
                context.getString(R.string.button_cancel), null, null, null, contentView);
    }

    /**
     * Yes/No box; each button calls its own listener, or just closes when that listener is null.
     */
    public static AlertDialog amiShowMessageBox_YESNO(Context context,
                                                      String szTitle, String szMsg,
                                                      msgBoxOnClickListener YESlistener,
                                                      msgBoxOnClickListener NOlistener,
                                                      View contentView) {
        return amiShowMessageBox(context, szTitle,
                szMsg, context.getString(R.string.button_yes), YESlistener,
                context.getString(R.string.button_no), NOlistener, null, null, contentView);
    }

    /**
     * Adds a Cancel button as the neutral button, with no callback, so it only closes the dialog.
     */
    public static AlertDialog amiShowMessageBox_YESNOCANCEL(Context context,
                                                            String szTitle, String szMsg,
                                                            msgBoxOnClickListener YESlistener,
                                                            msgBoxOnClickListener NOlistener,
                                                            View contentView) {
        return amiShowMessageBox(context, szTitle,
                szMsg, context.getString(R.string.button_yes), YESlistener,
                context.getString(R.string.button_no), NOlistener,
                context.getString(R.string.button_cancel), null, contentView);
    }

    /**
     * Resource-id overloads resolve rMsg to a string and delegate to the string versions.
     */
    public static AlertDialog amiShowMessageBox_OK(Context context,
                                                   String szTitle,
                                                   int rMsg, View contentView) {
        return amiShowMessageBox_OK(context, szTitle,
                context.getString(rMsg), contentView);
    }

    /**
     * rMsg must be a valid string id; it is resolved before the dialog is built.
     */
    public static AlertDialog amiShowMessageBox_OKCANCEL(Context context,
                                                         String szTitle,
                                                         int rMsg,
                                                         msgBoxOnClickListener OKlistener,
                                                         View contentView) {
        return amiShowMessageBox_OKCANCEL(context, szTitle,
                context.getString(rMsg), OKlistener, contentView);
    }

    public static AlertDialog amiShowMessageBox_YESNO(Context context,
                                                      String szTitle,
                                                      int rMsg,
                                                      msgBoxOnClickListener YESlistener,
                                                      msgBoxOnClickListener NOlistener,
                                                      View contentView) {
        return amiShowMessageBox_YESNO(context, szTitle,
                context.getString(rMsg), YESlistener, NOlistener, contentView);
    }

    public static AlertDialog amiShowMessageBox_YESNOCANCEL(Context context,
                                                            String szTitle,
                                                            int rMsg,
                                                            msgBoxOnClickListener YESlistener,
                                                            msgBoxOnClickListener NOlistener,
                                                            View contentView) {
        return amiShowMessageBox_YESNOCANCEL(context, szTitle,
                context.getString(rMsg), YESlistener, NOlistener, contentView);
    }

    /**
     * Error boxes use a null title, which becomes the app name, and show the text for nErrorCode.
     */
    public static AlertDialog amiShowErrorMessageBox_OK(Context context, int nErrorCode) {
        return amiShowMessageBox_OK(context, null,
                amiGetErrorCodeText(context, nErrorCode), null);
    }

    /**
     * OK/Cancel error box; only OK reports to the caller.
     */
    public static AlertDialog amiShowErrorMessageBox_OKCANCEL(Context context, int nErrorCode,
                                                              msgBoxOnClickListener OKlistener) {
        return amiShowMessageBox_OKCANCEL(context, null,
                amiGetErrorCodeText(context, nErrorCode), OKlistener,
                null);
    }

    /**
     * Yes/No error box with a separate callback for each answer.
     */
    public static AlertDialog amiShowErrorMessageBox_YESNO(Context context, int nErrorCode,
                                                           msgBoxOnClickListener YESlistener,
                                                           msgBoxOnClickListener NOlistener) {
        return amiShowMessageBox_YESNO(context, null,
                amiGetErrorCodeText(context, nErrorCode), YESlistener, NOlistener, null);
    }

    /**
     * Yes/No/Cancel error box; Cancel has no callback and only closes.
     */
    public static AlertDialog amiShowErrorMessageBox_YESNOCANCEL(Context context, int nErrorCode,
                                                                 msgBoxOnClickListener YESlistener,
                                                                 msgBoxOnClickListener NOlistener) {
        return amiShowMessageBox_YESNOCANCEL(context, null,
                amiGetErrorCodeText(context, nErrorCode), YESlistener, NOlistener, null);
    }

    /**
     * OK/Cancel box titled with the PIN prompt and no message; the caller supplies the input view
     * and can return false from OKlistener to keep the box open.
     */
    public static AlertDialog amiInputPinDlg(Context context,
                                             msgBoxOnClickListener OKlistener, View contentView) {
        return amiShowMessageBox_OKCANCEL(context, context.getString(R.string.pin_inputpin), null,
                OKlistener, contentView);
    }

    /**
     * Shows the message centered above an indeterminate spinner inside a dialog. With szButton1
     * and pc1 both null the dialog has no buttons, so the caller closes it with
     * amiCloseSplashScreen.
     */
    public static AlertDialog amiShowSplashScreen(Context context,
                                                  String szMsg, String szButton1, msgBoxOnClickListener pc1) {

                                                      TextView msg = new TextView(context);
                                                      msg.setText(szMsg);
                                                      msg.setGravity(Gravity.CENTER);
                                                      ProgressBar progressBar = new ProgressBar(context);
                                                      progressBar.setIndeterminate(true);
                                                      LinearLayout layout = new LinearLayout(context);
                                                      layout.setOrientation(LinearLayout.VERTICAL);
                                                      layout.addView(msg);
                                                      layout.addView(progressBar);

        // A null context would already fail while building the views above, so alertDialog is not
        // null here.
        AlertDialog alertDialog = amiShowMessageBox(context, null, null, szButton1, pc1,
                null, null, null, null, layout);
        // Touching outside does not close it; the back key still can, because cancelable is left
        // unchanged.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Closes a dialog from amiShowSplashScreen; any exception from dismiss, including one from a
     * null dialog, is swallowed.
     */
    public static void amiCloseSplashScreen(AlertDialog dialog) {
        try {
        dialog.dismiss();
        } catch (Exception ex)
        {}

    }

    /**
     * Version name from this package's PackageInfo; an empty string when the package lookup fails,
     * and null if the manifest sets no version name.
     */
    public static String amiGetVersion(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return "";
        }
        return versionName;
    }

    /**
     * Returns the user-visible Android release string, such as "13"; the context is not read.
     */
    public static String amiGetOSVersion(Context context) {

        return Build.VERSION.RELEASE;
    }

    /**
     * Creates a text field that only accepts text that stays a prefix of a dotted IPv4 address
     * with each part at most 255, or returns null for a null context.
     */
    public static EditText amiCreateIPAddrInput(Context context) {
        if (context == null) return null;

        EditText IPInput = new EditText(context);
        IPInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        InputFilter fIP = new InputFilter() {
            // Called for each edit; returning "" rejects the change and returning null keeps it as
            // typed.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only insertions and replacements are checked; pure deletions (end equal to
                // start) pass through unchanged.
                if (end > start)// text inserted
                {
                    String destTxt = dest.toString();
                    // Builds the text as it would read after the edit by splicing the inserted
                    // chars between the untouched parts of dest. Example: typing "6" at the end of
                    // "19.25" gives "19.256".
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    // Allows up to four groups of one to three digits, each group after the first
                    // preceded by one dot, and a trailing dot after a group; "10." passes, while
                    // "1..2" and ".1" fail.
                    if (!resultingTxt.matches("^\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3}(\\." +
                            "(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // String.split drops trailing empty strings, so "10." gives ["10"] and
                        // Integer.valueOf never sees an empty part; groups have at most three
                        // digits, so parsing cannot overflow.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            // Range check per group: "19.256" is rejected because 256 is above
                            // 255, while "19.255" is accepted.
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                return null;
            }
        };
        IPInput.setFilters(new InputFilter[]{fIP});
        return IPInput;
    }

    /**
     * Single-line text field with suggestions off and a hard length limit of nMaxLen chars;
     * setFilters replaces any filters the field had.
     */
    public static EditText amiCreateTextInput(Context context, int nMaxLen) {
        if (context == null) return null;

        EditText TextInput = new EditText(context);
        TextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(nMaxLen);
        TextInput.setFilters(fArray);
        return TextInput;
    }

    /**
     * Like amiCreateTextInput, but the URI variation asks for a keyboard layout suited to
     * addresses.
     */
    public static EditText amiCreateURIInput(Context context, int nMaxLen) {
        if (context == null) return null;

        EditText TextInput = new EditText(context);
        TextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_URI);

        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(nMaxLen);
        TextInput.setFilters(fArray);
        return TextInput;
    }

    /**
     * The password variation masks typed characters; the text class still allows letters, and
     * length is capped at nMaxLen.
     */
    public static EditText amiCreatePINInput(Context context, int nMaxLen) {
        if (context == null) return null;

        EditText PINInput = new EditText(context);
        PINInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);


        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(nMaxLen);
        PINInput.setFilters(fArray);
        return PINInput;
    }

    /**
     * PIN field limited to 32 characters.
     */
    public static EditText amiCreatePINInput(Context context) {

        return amiCreatePINInput(context, 32);
    }

    /**
     * Numeric field with the signed flag set and a length cap of nMaxLen chars.
     */
    public static EditText amiCreateUIntInput(Context context, int nMaxLen) {
        if (context == null) return null;

        EditText UIntInput = new EditText(context);
        UIntInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);


        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(nMaxLen);
        UIntInput.setFilters(fArray);
        return UIntInput;
    }


    /**
     * Installs a focus listener and then requests focus, so the listener fires and asks the input
     * method to show the keyboard for this view. It replaces any focus listener the view had, and
     * it also fires when focus is lost later.
     */
    public static void amiViewShowKeyboard(Context context, View view) {
        if (context == null || view == null) return;

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the request until the view has finished taking focus; calling
                // showSoftInput directly inside the callback can be ignored.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = context.getSystemService(InputMethodManager.class);
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        view.requestFocus();
    }

    /**
     * Sends the PendingIntent with nRequestCode as its result code and a fill-in Intent holding
     * one int extra named szExtra. A null intent does nothing, and send failures, such as a
     * canceled intent, are swallowed.
     */
    public static void amiSendByPendingIntent(Context context, PendingIntent intent,
                                              int nRequestCode, String szExtra, int nExtra)
    {
        if (intent != null)
            try {
                intent.send(context, nRequestCode,
                        new Intent().putExtra(szExtra, nExtra));
            } catch (Exception ex) {

            }

    }
    /**
     * Maps the JVM's os.arch to a family name: "aarch64" and "armv8l" give ARM64, "armv7l" gives
     * ARM, and "i686" or "x86_64" give X86. Any other value gives null.
     */
    public static String amiCpuInfo()  {
        // Lowercased so prefix checks ignore case; os.arch is always set by the runtime.
        String abi = System.getProperty("os.arch").toLowerCase();
        // The ARM64 tests come first because "arm64" and "armv8" also start with "arm" and would
        // otherwise fall into the 32-bit branch.
        if (abi.startsWith("arm64") || abi.startsWith("aarch64") ||
                (abi.startsWith("arm") && abi.contains("v8"))) {
            return "ARM64";
        } else if (abi.startsWith("arm")) {
            return "ARM";
        } else if (abi.startsWith("x86") || abi.startsWith("i386") ||
                abi.startsWith("i686")) {
            return "X86";
        }
        return null;

    }

    /**
     * Reads the whole file into memory in 256-byte chunks and decodes it with the platform default
     * charset; returns null on any exception, such as a missing file.
     */
    public static String amiFileToString(File file) {
        try {

            InputStream inStream = new FileInputStream(file);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];

            // The loop runs while the stream reports bytes available, which for a local file
            // stream is what is left to read.
            while(inStream.available() > 0)
            {
                int i;

                if ((i = inStream.read(buffer,0,256)) >= 0)
                    outBuffer.write(buffer,0,i);
            }

            // ByteArrayOutputStream.toString() decodes with the default charset, which is UTF-8 on
            // Android.
            String  ret = outBuffer.toString();

            inStream.close();
            outBuffer.close();

            return ret;
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Reads the whole raw resource nResID into a byte array; null on failure, which
     * amiCheckHashFile and amiCheckHashZipEntry turn into NERROR_HASHWRONGHASH.
     */
    public final byte[] amiCheckHashGetHashBuf(Context context, int nResID) {

        try {
            InputStream inStream = context.getResources().openRawResource(nResID);

            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];

            while(inStream.available() > 0)
            {
                int i;

                if ((i = inStream.read(buffer,0,256)) >= 0)
                    outBuffer.write(buffer,0,i);
            }

            byte[] ret = outBuffer.toByteArray();
            inStream.close();
            outBuffer.close();

            return ret;
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Loads the hash list from the raw resource and passes it, with its full length and szRootDir,
     * to native hashCheckHash, returning that result. szNotMatched is the buffer the native side
     * receives for its error text. An unreadable resource gives NERROR_HASHWRONGHASH, and an
     * exception thrown during the call gives NERROR_NATIVEEXCEPTION.
     */
    public int amiCheckHashFile(Context context, int nResID, String szRootDir, StringBuffer szNotMatched)
    {
        try {
            byte [] pHashes = amiCheckHashGetHashBuf(context,nResID);
            if (pHashes == null)
                return NERROR_HASHWRONGHASH;

            return hashCheckHash(pHashes,pHashes.length,
                    szRootDir,szNotMatched);
        } catch (Exception ex)
        {
            return NERROR_NATIVEEXCEPTION;
        }
    }

    /**
     * Reads one entry of a zip archive fully into memory and checks it against the hash list with
     * native hashCheckHashBuf. Return codes follow the same rules as amiCheckHashFile, and
     * exceptions while opening or reading the archive also give NERROR_NATIVEEXCEPTION.
     */
    public int amiCheckHashZipEntry(Context context, int nResID, String szZipFile, String szEntryName, StringBuffer szNotMatched)
    {
        try {
            byte [] pHashes = amiCheckHashGetHashBuf(context,nResID);
            if (pHashes == null)
                return NERROR_HASHWRONGHASH;

            // Try-with-resources closes the entry stream and the archive in reverse order,
            // including on the return inside the block.
            try (ZipFile zFile = new ZipFile(szZipFile);
                 InputStream inStream = zFile.getInputStream(zFile.getEntry(szEntryName))) {

                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];

                while(inStream.available() > 0)
                {
                    int i;

                    if ((i = inStream.read(buffer,0,256)) >= 0)
                        outBuffer.write(buffer,0,i);
                }

                // The full entry contents; its length is passed with it so the native side knows
                // how many bytes to check.
                byte[] pFile = outBuffer.toByteArray();
                outBuffer.close();

                return hashCheckHashBuf(pHashes,pHashes.length,
                        pFile, pFile.length,
                        szNotMatched);
            }

        } catch (Exception ex)
        {
            return NERROR_NATIVEEXCEPTION;
        }
    }


    /**
     * Native entry points; the callers in this class pass each array together with its full
     * length.
     */
    public static native int hashCalcHash(byte[] pData, int nSize, StringBuffer szHash);
    public native int hashCheckHash(byte[] pHashes, int nSize, String szRootDir, StringBuffer szError);
    public native int hashCheckHashBuf(byte[] pHashes, int hsize,
                                       byte[] pData, int dsize,
                                       StringBuffer szError);

    /**
     * Sets the private ViewConfiguration field sHasPermanentMenuKey to false through reflection,
     * so the action bar shows its overflow button on devices with a hardware menu key. Any
     * failure, such as the field being absent, is swallowed and nothing changes.
     */
    public static void amiShowOverflowButton (Context context)
    {
        try {
            ViewConfiguration config = ViewConfiguration.get (context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField ("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible (true);
                // The field is static, so the config argument only has to be a ViewConfiguration
                // instance.
                menuKeyField.setBoolean (config, false);
            }
        } catch (Exception ex) {}
    }

    /**
     * True when log.log exists in the directory from amiGetPublicFilesDir; the rotated log.log.1
     * is not checked.
     */
    public static boolean amiLogFilesExists(Context context)  {
        File f = new File(amiGetPublicFilesDir(context)+"/log.log");
        if(f.exists())
            return true;
        else
            return false;

    }

    /**
     * Collects log.log and log.log.1 from the public files directory as URIs from AmiFileProvider
     * and opens a share chooser with them; if neither file exists, nothing is shown.
     */
    public static void amiShareLogFile(Activity activity) {
        ArrayList<Uri> arrFiles = new ArrayList<Uri>();

        File f = new File(AmiVpnUtils.amiGetPublicFilesDir(activity) + "/log.log");

        if (f.exists())
            arrFiles.add(AmiFileProvider.getUriForFile(activity, f));

        f = new File(AmiVpnUtils.amiGetPublicFilesDir(activity) + "/log.log.1");

        if (f.exists())
            arrFiles.add(AmiFileProvider.getUriForFile(activity, f));

        // Only log files that exist are included, so a single existing file is still shared
        // through the multi-file action.
        if (!arrFiles.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrFiles);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the shared URIs, and
            // NEW_TASK starts it in a separate task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.sett_sharelogsubject));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sett_sharelogsubject));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sett_sharelogsubject)));
        }

    }

    /**
     * Debug mode is fixed off.
     */
    public static boolean amiIsDebugMode() {
        return false;
    }

}
