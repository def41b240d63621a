/*
 * Static store for the app's settings, kept in the private SharedPreferences file named
 * PREFS_NAME. Init must run before any other method, because every accessor uses the static
 * settings field and the locale methods use mContext. Each pair of methods writes and reads one
 * key, and the getter supplies its own default when the key is absent. Earlier setters use commit,
 * while the later ones use apply. Purchased packages are stored as one JSON string that maps
 * package keys to integers.
 */
package de.landano.dgs.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;

import de.landano.dgs.utils.Constants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LocalPreferences {

    /**
     * The stored key is "firstTime_new". isFirstTimeRunning returns true until
     * setisFirrstTimeRunning stores a value.
     */
    public static final String FIRST_TIME = "firstTime_new";
    public static final String KEY_StorageType = "KEY_StorageType";
    public static final String KEY_DownloadRef = "KEY_DownloadRef";
    /**
     * getPath appends this to the external storage root to build the default download path.
     */
    public static final String DEFAULT_DIRECTORY = "/Android/data/de.landano.dgs/files/";

    public static final String PREFS_NAME = "dgs_preference";
    public static final String KEY_LastUpdate = "KEY_LastUpdate";
    public static final String KEY_Path = "KEY_Path";
    public static final String KEY_Checked = "KEY_Checked";
    public static final String KEY_Title = "KEY_Title";
    public static final String KEY_Loop = "KEY_Loop";
    public static final String KEY_Token = "KEY_Token";
    public static final String KEY_DeviceID = "KEY_DeviceID";
    /**
     * These two keys are private, so they are reached only through their setter and getter in this
     * class.
     */
    private static final String KEY_Standard = "KEY_Standard";
    private static final String KEY_SORT = "KEY_SORT";
    public static final String KEY_OldDataCopied = "KEY_OldDataCopied";
    public static final String KEY_IsUpdate = "KEY_IsUpdate";
    public static final String KEY_IS_UPGRADE_WORDS_STATUS_EXCUTED = "KEY_IS_UPGRADE_WORDS_STATUS_EXCUTED";
    public static final String KEY_IS_HIDDEN_FEATURE_ON = "is_hidden_feature_on";
    public static final String KEY_BASE_URL = "base_url";
    public static final String KEY_IS_ALL_VIDEO_RUNNING = "is_all_video_running";
    public static final String KEY_IS_ASSETS_VIDEO_MOVED = "is_assets_video_moved";
    public static final String KEY_IS_BILLING_LIBRARY_MIGRATED = "is_billing_library_migrated";
    public static final String KEY_PURCHASED_PACKAGES = "purchased_packages";
    /**
     * Null until Init runs; every getter and setter calls a method on it.
     */
    static public SharedPreferences settings;
    /**
     * Holds the context given to Init; the locale methods change the resources of this context.
     */
    static public Context mContext;

    public static void Init(Context context) {
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Sets the JVM default locale to German and pushes a new Configuration with that locale into
     * mContext's resources. Resource strings looked up afterwards resolve against the German
     * locale.
     */
    public static void setGermanLocale() {
        Locale locale = new Locale("de");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Same steps as setGermanLocale, with "en".
     */
    public static void setEnglishLocale() {
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
    }

    public static void setSharedPrefLoopValue(boolean checkedFlag) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_Loop, checkedFlag);
        // commit writes synchronously and its boolean result is ignored. The setters from
        // setHiddenFeature onward use apply, which queues the write instead.
        editor.commit();
    }

    public static void setSharedPrefSortValue(boolean checkedFlag) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SORT, checkedFlag);
        editor.commit();
    }

    public static boolean isAlphbeticalSortOrder() {
        // Defaults to false, so sorting is not alphabetical until setSharedPrefSortValue(true) is
        // called.
        return settings.getBoolean(KEY_SORT, false);
    }

    public static void setSharedPrefStandardValue(boolean checkedFlag) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_Standard, checkedFlag);
        editor.commit();
    }

    public static boolean getSharedPrefStandardValue() {
        // Unlike loop and sort, the standard and title flags default to true when nothing has been
        // stored.
        return settings.getBoolean(KEY_Standard, true);
    }

    public static void setSharedPrefTitleValue(boolean checkedFlag) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_Title, checkedFlag);
        editor.commit();
    }

    public static boolean getSharedPrefLoopValue() {
        return settings.getBoolean(KEY_Loop, false);
    }

    public static boolean getSharedPrefTitleValue() {
        return settings.getBoolean(KEY_Title, true);
    }

    public static void setDeviceTokenValue(String token) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_Token, token);
        editor.commit();
    }

    public static String getDeviceTokenValue() {
        // Returns "" when no token has been saved; the device ID getter behaves the same way.
        return settings.getString(KEY_Token, "");
    }

    public static void setDeviceIdValue(String deviceId) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_DeviceID, deviceId);
        editor.commit();
    }

    public static String getDeviceIdValue() {
        return settings.getString(KEY_DeviceID, "");
    }

    public static void setLastUpdateDate(String lastUpdate) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LastUpdate, lastUpdate);
        editor.commit();
    }

    public static String getLastUpdateDate() {
        // Falls back to Constants.LAST_UPDATE until setLastUpdateDate stores a value.
        return settings.getString(KEY_LastUpdate, Constants.LAST_UPDATE);
    }

    public static void setPath(String path) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_Path, path);
        editor.commit();
    }

    public static void setDefaultPathChecked(boolean checked) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_Checked, checked);
        editor.commit();
    }

    public static boolean isDefaultPathChecked() {
        // Defaults to true, so the default path counts as chosen until
        // setDefaultPathChecked(false) is stored.
        return settings.getBoolean(KEY_Checked, true);
    }

    public static void setUpdateAvailable(String updateAvailable) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_IsUpdate, updateAvailable);
        editor.commit();
    }

    public static String isUpdateAvailable() {
        // The flag is a String, not a boolean, with "0" as the default, so callers must compare
        // string values.
        return settings.getString(KEY_IsUpdate, "0");
    }

    public static String getPath() {
        // The default is the external storage root plus DEFAULT_DIRECTORY; for example, "/sdcard"
        // gives "/sdcard/Android/data/de.landano.dgs/files/". A value from setPath replaces it
        // entirely.
        return settings.getString(KEY_Path, Environment.getExternalStorageDirectory().toString() + DEFAULT_DIRECTORY);
    }

    public static void setIsDBCopied(boolean copied) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_OldDataCopied, copied);
        editor.commit();
    }

    public static boolean getIsDBCopied() {
        return settings.getBoolean(KEY_OldDataCopied, false);
    }

    public static void setisFirrstTimeRunning(Context context, boolean val) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_TIME, val);
        editor.commit();
    }

    public static boolean isFirstTimeRunning(Context context) {
        return settings.getBoolean(FIRST_TIME, true);
    }

    public static void setNetworkState(boolean connected) {
        SharedPreferences.Editor editor = settings.edit();
        // "isConnect" is a literal key with no constant of its own; the getter must use the same
        // spelling.
        editor.putBoolean("isConnect", connected);
        editor.commit();
    }

    public static boolean getNetworkState() {
        return settings.getBoolean("isConnect", false);
    }

    public static void setStorageType(String storagetype) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_StorageType, storagetype);
        editor.commit();
    }

    public static String getStorageType() {
        // Falls back to Constants.EXTERNAL_MEMORY when no storage type has been set.
        return settings.getString(KEY_StorageType, Constants.EXTERNAL_MEMORY);
    }

    public static void setWordStatusUpgradeDone(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_UPGRADE_WORDS_STATUS_EXCUTED, value);
        editor.commit();
    }

    public static boolean isWordStatusUpgradeDone() {
        return settings.getBoolean(KEY_IS_UPGRADE_WORDS_STATUS_EXCUTED, false);
    }

    public static boolean isHiddenFeatureOn(){
        return settings.getBoolean(KEY_IS_HIDDEN_FEATURE_ON,false);
    }

    public static void setHiddenFeature(boolean isHiddenFeatureOn){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_HIDDEN_FEATURE_ON,isHiddenFeatureOn);
        editor.apply();
    }

    public static void setBaseUrl(String baseUrl){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_BASE_URL,baseUrl);
        editor.apply();
    }

    public static String getCurrentBaseUrl(){
        // Returns the built-in https host until setBaseUrl stores another value.
        return settings.getString(KEY_BASE_URL,"https://dgsappcms.signapp.example");
    }

    public static boolean isAllVideoRunning(){
        return settings.getBoolean(KEY_IS_ALL_VIDEO_RUNNING,false);
    }

    public static void setIsAllVideoRunning(boolean isAllVideoRunning){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_ALL_VIDEO_RUNNING,isAllVideoRunning);
        editor.apply();
    }

    public static boolean isAssetVideoMoved(){
        return settings.getBoolean(KEY_IS_ASSETS_VIDEO_MOVED,false);
    }

    public static void setIsAssetsVideoMoved(boolean isAssetsVideoMoved){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_ASSETS_VIDEO_MOVED,isAssetsVideoMoved);
        editor.apply();
    }

    public static boolean isBillingLibraryMigrated(){
        return settings.getBoolean(KEY_IS_BILLING_LIBRARY_MIGRATED,false);
    }

    public static void setIsBillingLibraryMigrated(boolean isBillingLibraryMigrated){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_BILLING_LIBRARY_MIGRATED,isBillingLibraryMigrated);
        editor.apply();
    }

    public static void savePurchasedPackages(Map<String, Integer> inputMap){
        SharedPreferences.Editor editor = settings.edit();
        // Builds the JSON from the map's entries; for example, a map with key "p1" and value 2
        // becomes the string {"p1":2}.
        JSONObject jsonObject = new JSONObject(inputMap);
        String jsonString = jsonObject.toString();
        // The remove is applied on its own before the put is committed, so the stored value ends
        // up as the new map's JSON and replaces the old one.
        editor.remove(KEY_PURCHASED_PACKAGES).apply();
        editor.putString(KEY_PURCHASED_PACKAGES, jsonString);
        editor.commit();
    }

    /**
     * Rebuilds the map that savePurchasedPackages stored, and returns an empty map if nothing was
     * saved.
     */
    public static Map<String, Integer> getPurchasedPackages() {
        Map<String, Integer> outputMap = new HashMap<String, Integer>();
        try{
            // Read the values from SharedPreferences
            String jsonString = settings.getString(KEY_PURCHASED_PACKAGES, (new JSONObject()).toString());
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<?> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String key = (String) keysItr.next();
                // Each value is converted to text and parsed, so both JSON numbers and numeric
                // strings become Integers. A non-numeric value throws NumberFormatException.
                Integer value = Integer.parseInt(jsonObject.get(key).toString());
                outputMap.put(key, value);
            }
        }
        catch(Exception e){
            // Any exception ends the loop, but entries already put are kept, so the returned map
            // can hold only part of the stored data.
            e.printStackTrace();
        }
        return outputMap;
    }
}
