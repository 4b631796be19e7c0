/*
 * Collects static helpers used across the app: preference reads and clears under fixed keys, URL
 * handling for a WebView, and a character-shift cipher keyed by an MD5 hex digest. It also covers
 * bitmap scaling, tinting and EXIF rotation, price formatting, connectivity and runtime-permission
 * checks, and dialogs for full-screen images and server error codes. Besides the public endpoint
 * strings, its static state is the last loaded typeface and the image dialog currently shown. It
 * also clears static fields of App in clearAppCache, which restartActivity runs before relaunching
 * the current intent. Several screen-size reads expect screenWidth and screenHeight in the
 * preferences file named by R.string.KEY and fall back to fixed defaults when they are missing.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.zenbetix.como.library.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class AppUtils {

    /**
     * Base endpoint for the main API; the endpoint strings are public and non-final, so any caller
     * can repoint them at runtime.
     */
    public static String apiUrl = "https://api.vendor.example/app.php";

    public static String partnerApiUrl = "https://partner.vendor.example/app.php";

    /** Where LoginVideoListTask asks for a member's courses. */
    public static String courseApiUrl = "https://api.example/api.php";

    public static String shopApiUrl = "https://shop.store-vendor.example/api/app.php";

    /**
     * Permission groups passed to ActivityCompat.requestPermissions; requestCameraPermissions
     * sends storageCameraPermissions and requestAllPermissions sends
     * storageAudioCameraPermissions, so each array must match the checks its method makes.
     */
    private static final String[] storageReadWritePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] storageAudioCameraPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    private static final String[] storageAudioPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    private static final String[] storageCameraPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO,
    };


    /**
     * Holds the typeface from the most recent loadTypeface call; each call creates a new one and
     * replaces this reference rather than reusing it.
     */
    private static Typeface typeface;
    /**
     * The dialog built by showImageDialog, kept static so its tap listener can dismiss it; each
     * call replaces the reference.
     */
    private static Dialog imageDialog;

    public static Typeface loadTypeface(Context context, String file) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + file + ".ttf");
        return typeface;
    }

    /**
     * FB_Login is overwritten with App.noTokenKey instead of removed, so readers find that marker
     * rather than a missing key, while the profile keys are deleted. commit writes synchronously
     * and also flushes any other edits already queued on the same editor.
     */
    public static void clearFbLoginPrefs(SharedPreferences.Editor editor){
        editor.putString("FB_Login", App.noTokenKey);
        editor.putBoolean("Fb_plus_Member_login", false);
        editor.remove("Member_id");
        editor.remove("reformabit_member_status");
        editor.remove("Member_Name");
        editor.remove("Member_Email");
        editor.remove("Member_Gender");
        editor.remove("Member_Height");
        editor.remove("Member_Weight");
        editor.remove("Member_birth_year");
        editor.remove("Member_birth_month");
        editor.remove("Member_birth_day");
        editor.commit();
    }

    /**
     * Same pattern for the shop session: the login flag is set false and each listed account
     * field, including the saved password key, is removed before a synchronous commit.
     */
    public static void clearHkShopLoginPrefs(SharedPreferences.Editor editor){
        editor.putBoolean("HKShop_Member_login", false);
        editor.remove("memberloginPw");
        editor.remove("memberID");
        editor.remove("vendorID");
        editor.remove("username");
        editor.remove("email");
        editor.remove("branch");
        editor.remove("currency");
        editor.remove("vendorNameZH");
        editor.remove("vendorNameEN");
        editor.commit();
    }

    /**
     * Falls back to "en" when no language has been saved.
     */
    public static String getLanguage(SharedPreferences userInfo){
        return userInfo.getString("language", "en");
    }

    /**
     * matches() requires the whole sequence to fit the platform email pattern, not just a
     * substring; null returns false instead of throwing.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Returns true when the URL should leave the WebView: listed app schemes, tel links and two
     * web hosts go to an ACTION_VIEW intent, and the WebView steps back if it has history. mailto
     * and m.me are matched anywhere in the string, the rest only as prefixes. Returns false for
     * null or any other URL so the WebView loads it itself, and also when no app can handle the
     * intent, since startActivity then throws before goBack runs.
     */
    public static boolean handleUrlOverride(String url, Context context, WebView webView) {
        try{
            AppUtils.logEvent("webAction_url", url);
            if (url != null && (url.startsWith("whatsapp://") || url.startsWith("octopus://") || url.startsWith("itmss://") || url.contains("mailto:") || url.startsWith("tel:") || url.startsWith("https://s.openrice.com")|| url.contains("https://m.me"))) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if(webView.canGoBack()) webView.goBack();
                return true;
            }
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Splits the string with URL and rebuilds it through the multi-argument URI constructor, which
     * percent-quotes characters illegal in each part; for example a path /a b comes back as
     * /a%20b. Returns null when the input is null or not a parseable URL, or when the parts cannot
     * form a URI.
     */
    public static String normalizeUrl(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
        }
        if (url == null) {
            return null;
        }
        try {
            return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef()).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key becomes its MD5 hex string, and position i is shifted up by digest char i % length,
     * reduced mod 32. Because % binds tighter than +, only the key char is reduced, giving shifts
     * of 16 to 25 for digits and 1 to 6 for a to f. Example: 'A' (65) under key char 'a' (97 % 32
     * = 1) becomes 'B'.
     */
    public static String encrypt(String message, String key) {
        key = md5(key);
        String cipher="";
        for (int i=0; i<message.length(); i++){
            cipher+=(char) (message.charAt(i) + key.charAt(i % key.length()) % 32);
        }

        return cipher;
    }

    /**
     * Subtracts the same per-position shifts encrypt adds; char casts wrap both ways, so
     * decrypt(encrypt(m, k), k) returns m for any m and the same k.
     */
    public static String decrypt(String message, String key){
        key = md5(key);
        String cipher="";
        for (int i=0; i<message.length(); i++){
            cipher+=(char) (message.charAt(i) - key.charAt(i % key.length()) % 32);
        }

        return cipher;

    }

    /**
     * handleUrlOverride passes every intercepted URL here; the value is discarded.
     */
    public static void logEvent(String label, String value){
        // Intentionally does nothing.
    }

    /**
     * Returns the int stored under screenWidth, widened to double, or 720 when none is stored; the
     * display itself is not queried.
     */
    public static double getScreenWidth(Activity activity){
        SharedPreferences userInfo = activity. getSharedPreferences( activity.getString(R.string.KEY), Context.MODE_PRIVATE );
        return  userInfo.getInt("screenWidth", 720);
    }

    /**
     * As getScreenWidth but for screenHeight, defaulting to 1080.
     */
    public static double getScreenHeight(Activity activity){
        SharedPreferences userInfo = activity. getSharedPreferences( activity.getString(R.string.KEY), Context.MODE_PRIVATE );
        return  userInfo.getInt("screenHeight", 1080);
    }

    /**
     * Returns temp.jpg at the root of external storage, creating it empty if absent; an existing
     * file is reused without truncation. Returns null only when storage is not mounted; if
     * creation throws, the same File is still returned, so callers cannot assume it exists.
     */
    public static File getTempImageFile(){

        if (  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
            // 保存先、ファイル名の取得
            File path = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            try {
                path.createNewFile();
                return path;
            } catch (IOException e) {
                e.printStackTrace();
                return path;
            }

        }

        return null;

    }

    /**
     * Scales each RGB channel by 0.8 with rounding and keeps alpha, e.g. red 255 becomes 204 and
     * 100 becomes 80.
     */
    public static int darkenColor(int color) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * 0.8f);
        int green = Math.round(Color.green(color) * 0.8f);
        int blue = Math.round(Color.blue(color) * 0.8f);

        return Color.argb(alpha,Math.min(red,255), Math.min(green,255), Math.min(blue, 255));
    }

    public static boolean hasCamera(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The window token comes from the focused view, so with no focused view nothing is hidden.
     */
    public static void hideKeyboard(Activity activity){
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    /**
     * Nulls App's cached chat and data objects so later readers find null instead of the old
     * instances.
     */
    public static void clearAppCache() {

        App.conversationRecycleAdapter = null;
        App.chatHistory = null;
        App.historyAdapter = null;
        App.dataStore = null;

    }

    /**
     * Inserts an image row into the external MediaStore titled with the current time as
     * yyyyMMdd_HHmmss and returns its content URI, or null if the resolver rejects the insert.
     */
    public static Uri createImageUri(Activity activity) {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Caches are cleared before relaunch; the new instance starts from the same intent, so the
     * original extras are reused.
     */
    public static void restartActivity(Activity activity) {
        AppUtils.clearAppCache();
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    /**
     * Reads the DATA column of the first row for the URI; returns null when the query yields no
     * cursor.
     */
    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        String filePath = null;
        final String[] projection = {MediaStore.Images.ImageColumns.DATA};

        final Cursor cursor = activity.getContentResolver().query(contentUri, projection,
                null, null, null);
        if (null != cursor) {
            final int index = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.ImageColumns.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(index);
            cursor.close();
        }

        return filePath;
    }

    /**
     * Shows the image at path in a title-less, transparent dialog sized from the stored
     * screenWidth and screenHeight, defaulting to 720 by 1280. The image loads through
     * App.imageRequestManager, which must already be set.
     */
    public static void showImageDialog(Activity context, String path){
        SharedPreferences userInfo = context. getSharedPreferences( context.getString(R.string.KEY), Context.MODE_PRIVATE );
        imageDialog = new Dialog(context);
        // requestFeature must run before setContentView; the window rejects feature requests once
        // content is added.
        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = context.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.imagedialog, null);

        imageDialog.setContentView(dialoglayout);

        WindowManager.LayoutParams params = imageDialog.getWindow().getAttributes();

        params.width = (int)(1.0 * userInfo.getInt("screenWidth", 720));
        params.height = (int)(1.0 * userInfo.getInt("screenHeight", 1280));

        imageDialog.getWindow().setAttributes(params);

        PhotoView imageview = dialoglayout.findViewById(R.id.imageView);
        imageview.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){

            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Tapping the photo closes the viewer, reaching the dialog through the static
                // field.
                imageDialog.dismiss();
            }

            public void onOutsidePhotoTap() {
                imageDialog.dismiss();
            }
        });

        App.imageRequestManager.load(path)
                .into(imageview);

        // The PhotoView is stretched to the same stored size so the zoomable area fills the
        // dialog.
        imageview.getLayoutParams().height = (int) (1.0 * userInfo.getInt("screenHeight", 1280));
        imageview.getLayoutParams().width = (int) (1.0 * userInfo.getInt("screenWidth", 720));


        imageDialog.show();
    }

    /**
     * Groups thousands and keeps at most two decimals, dropping trailing zeros because the minimum
     * fraction digits is 0. FLOOR rounds toward negative infinity: 1234.567 gives 1,234.56, 5
     * gives 5, 2.5 gives 2.5 and -1.234 gives -1.24. Separators follow the default locale.
     */
    public static String formatPrice(BigDecimal number) {
        DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
        priceFormat.setRoundingMode(RoundingMode.FLOOR);
        priceFormat.setMinimumFractionDigits(0);
        priceFormat.setMaximumFractionDigits(2);
        return priceFormat.format(number);
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 formats as 0.1 rather than its
     * binary expansion; a null argument throws on unboxing.
     */
    public static String formatDouble(Double num) {
        return formatPrice(BigDecimal.valueOf(num));
    }

    /**
     * Checks only the mobile and Wi-Fi networks; available does not imply connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobileInfo != null && mobileInfo.isAvailable()) || (wifiInfo != null && wifiInfo.isAvailable())) {
            return true;
        }
        return false;
    }

    /**
     * Both tests must pass, but each may be satisfied by a different one of the two networks.
     */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context) && isNetworkConnected(context);
    }

    private static boolean isNetworkConnected(Context context){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected())) {
            return true;
        }
        return false;
    }


    /**
     * Returns 32 lowercase hex characters, or the literal "wrong" if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            // US-ASCII gives one byte per char, with unmappable chars replaced by '?', so
            // s.length() equals the byte count and the whole string is hashed.
            digest.update(s.getBytes(Charset.forName("US-ASCII")),0,s.length());
            byte[] magnitude = digest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // The pattern becomes %032x because the digest is 16 bytes, so leading zero nibbles
            // dropped by BigInteger are padded back; a digest starting 0x0a prints as 0a.
            return String.format("%0" + (magnitude.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "wrong";
    }

    /**
     * Encodes with the platform default charset, so non-ASCII text can hash differently from md5;
     * each byte is written high nibble then low, e.g. 0xAB gives "ab".
     */
    public static String md5Hex (String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(message.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "wrong";
    }

    /**
     * Reads to end of stream in 1024-byte chunks; the input stream stays open for the caller to
     * close. Closing the in-memory buffer has no effect, so toByteArray still works afterwards.
     */
    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer))!= -1){
            byteBuffer.write(buffer, 0, len);
        }

        byteBuffer.close();

        return byteBuffer.toByteArray();
    }

    /**
     * Both overloads read R.string.APPID; an Application argument selects this one.
     */
    public static String getAppId(Application application){
        return application.getString(R.string.APPID);
    }

    public static String getAppId(Context context) {
        return context.getString(R.string.APPID);
    }

    /**
     * If any of the three is missing, all are requested together with request code 1, and the
     * answer arrives in the activity's onRequestPermissionsResult; when all are granted nothing
     * happens.
     */
    public static void requestCameraPermissions(Activity activity){
        int permissionWrite = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED
                || permissionCamera != PackageManager.PERMISSION_GRANTED
                ) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    storageCameraPermissions,
                    1
            );
        }
    }

    /**
     * Same as requestCameraPermissions plus RECORD_AUDIO, using request code 111 so the activity
     * can tell the two results apart.
     */
    public static void requestAllPermissions(Activity activity){
        int permissionWrite = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);
        int permissionAudio = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED
                || permissionCamera != PackageManager.PERMISSION_GRANTED || permissionAudio != PackageManager.PERMISSION_GRANTED
                ) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    storageAudioCameraPermissions,
                    111
            );
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy where every pixel takes color but keeps its own alpha, as
     * SRC_IN paints the filter color through the source alpha; the input bitmap is not changed.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Bitmap bMap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(porterDuffColorFilter);
        Canvas canvas = new Canvas(bMap);
        canvas.drawBitmap(bMap, 0, 0, paint);

        return bMap;
    }

    /**
     * Decodes the resource and resizes it by the two factors with filtering, e.g. 100x50 with 2
     * and 0.5 becomes 200x25.
     */
    public static Drawable scaledDrawableFromResource(Resources res, int resId, float scaleWidth,
                                                      float scaleHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);

        return new BitmapDrawable(res, resizedBitmap);
    }

    /**
     * Same scaling as scaledDrawableFromResource for an already decoded bitmap, which is left
     * unchanged.
     */
    public static Drawable scaledDrawableFromBitmap(Resources res, Bitmap bitmap, float scaleWidth, float scaleHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);

        return new BitmapDrawable(res, resizedBitmap);
    }


    /**
     * Decodes twice: bounds only, then downsampled by the integer ratio of the longer side to the
     * matching display side, e.g. 4000x3000 on a 1080-wide display gives inSampleSize 4000 / 1080
     * = 3. Then rotates by the EXIF orientation; a missing or unreadable tag, or any value other
     * than the three rotations, leaves it unrotated.
     */
    public static Bitmap loadRotatedBitmap(Context context, String imagePath){
        int orientation = 1;
        int orientationDegree = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, options);
        int w = options.outWidth;
        int h = options.outHeight;
        WindowManager wManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        int disW = display.getWidth(); int disH = display.getHeight();

        // An image that already fits the display keeps full resolution.
        options.inSampleSize = 1;

        if(w > h){
            if (w > disW){
                options.inSampleSize = w / disW;
            }
        }else{
            if(h > disH) options.inSampleSize = h / disH;
        }


        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String orientationString = exif == null ? null : exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        orientation = (orientationString != null ? Integer.parseInt(orientationString) : ExifInterface.ORIENTATION_NORMAL);

        if(orientation == ExifInterface.ORIENTATION_NORMAL){
            //Do nothing, The original image is fine, it does not require rotating.
        }
        else if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
            orientationDegree = 90;
        }
        else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
            orientationDegree = 180;
        }
        else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
            orientationDegree = 270;
        }

        Matrix m = new Matrix();
        m.postRotate(orientationDegree);


        //readjust w and h
        w = bitmap.getWidth();
        h = bitmap.getHeight();

        return Bitmap.createBitmap(bitmap, 0, 0,w,h, m, true);
    }

    /**
     * True only when read storage, write storage and camera are all granted.
     */
    public static boolean hasStorageAndCameraPermission(Activity activity) {
        int permissionWrite = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        return permissionWrite == PackageManager.PERMISSION_GRANTED && permissionRead == PackageManager.PERMISSION_GRANTED
                && permissionCamera == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAudioPermission(Activity activity) {
        int permissionAudio = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO);

        return permissionAudio == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }



    /**
     * Context.getColor exists from API 23, so older devices go through ContextCompat; color is a
     * resource id, not a color value.
     */
    public static int getColorCompat(Context context, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return ContextCompat.getColor(context, color);
        }
    }

    /**
     * Built as a progress dialog but switched to the warning type before show, so only the No
     * Network warning appears; no click listeners are set here.
     */
    public static void showLoadingNoNetworkDialog(Context context) {
        SweetAlertDialog loadingDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");
        loadingDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
        loadingDialog.setTitleText("No Network")
                .setContentText("Please check your internet connection.")
                .setCancelText("Retry")
                .setConfirmText("Exit")
                .showCancelButton(true)
                .show();
    }

    /**
     * The dialog is not cancelable, so the user must press a button. P shows only a title, and
     * unknown codes show a generic message with code 7. A null activity is ignored, but code must
     * not be null, since switching on a null String throws.
     */
    public static void showErrorDialog(final Activity activity, final String code, final ActionCallback callback) {
        if (activity == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String retryBtnText = "Retry";
        String exitBtnText = "Exit";
        switch (code) {
            case "S":
                builder.setTitle("Service suspended");
                builder.setMessage("Please contact our customer service for assistance.");
                retryBtnText = "Retry"; exitBtnText = "Exit";
                break;
            case "MD5_ERR":
                builder.setTitle("Error Message");
                builder.setMessage("Please check your network connection.(Code :" + code + ")");
                retryBtnText = "Retry"; exitBtnText = "Exit";
                break;
            case "001":
                builder.setTitle("Error Message");
                builder.setMessage("Please check your network connection.(Code :" + code + ")");
                retryBtnText = "Retry"; exitBtnText = "Exit";
                break;
            case "P":
                builder.setTitle("Testing in progress");
                retryBtnText = "Exit"; exitBtnText = "OK";
                break;
            default:
                builder.setTitle("Error Message");
                builder.setMessage("Please check your network connection.(Code :7)");
                retryBtnText = "Retry"; exitBtnText = "Exit";
                break;
        }
        // Negative button by code: 001, MD5_ERR and S recreate the activity; P finishes and then
        // still reaches recreate after the switch; any other code finishes and returns without
        // recreating.
        builder.setNegativeButton(retryBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (code) {
                    case "001":
                    case "MD5_ERR":
                    case "S":
                        break;
                    case "P":
                        activity.finish();
                        break;
                    default:
                        activity.finish();
                        return;
                }
                activity.recreate();
            }
        });
        // S gets no positive button, leaving Retry as its only choice; for P the positive button
        // runs changeSplashScreen when a callback is given, and other codes finish the activity.
        if (!code.equals("S")) {
            builder.setPositiveButton(exitBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (code) {
                        case "P":
                            if( callback != null) callback.changeSplashScreen();
                            break;
                        default:
                            activity.finish();
                            break;
                    }
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

}
