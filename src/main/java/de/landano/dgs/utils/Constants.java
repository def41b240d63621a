/*
 * Holds app-wide constants: HTTP request type codes, launch-state codes, the database file name,
 * download and storage labels, navigation origins, server address parts, file action names and the
 * download service's class name. Two fields are mutable statics shared by any code that reads or
 * sets them.
 */
package de.landano.dgs.utils;

import android.content.Context;

public class Constants {

  public static final int GET = 0; //0 is Get Type
  public static final int POST = 1; //1 is Post Type
  public static final int PUT = 2; //2 is Put Type
  /**
   * These launch-state codes are the strings "0", "1" and "2", not ints, so callers compare them
   * as text.
   */
  public static final String FirstTime = "0";
  public static final String AfterUpdate = "1";
  public static final String Normal = "2";

  public static final String DatabaseName = "gesturedata.sqlite";

  public static final String AndroidFileName = "/DGS-Lernlisten";
  public static final boolean IS_CLIENT_TESTING = true;
  /**
   * Starts null, so any reader must check it before use.
   */
  public static Context constantContext = null;
  public static int isActive = 0;


  public static final String DOWNLOAD_TYPE_ALL_PACKAGES = "all_packages";
  public static final String DOWNLOAD_TYPE_SINGLE_PACKAGE = "single_package";
  public final static String DOWNLOAD_ALL_PACKAGE = "100";
  public final static String FREE_PACKAGE = "Kostenlos";
  public static final String SWITCH_URL_CODE = "20121958";
  public final static String LAST_UPDATE = "1405400877";

  public final static String INTERNAL_MEMORY = "interner Speicher";
  public final static String EXTERNAL_MEMORY = "externer Speicher";
  public final static String EXTERNAL_SD_CARD_MEMORY = "externe Sd-Karte";


  /// Navigete from
  public final static String NAVIGETE_FROM_MAIN = "Gebarden_main";
  public final static String NAVIGETE_FROM_SEARCH = "Gebarden_search";
  public final static String NAVIGETE_FROM_SETTING = "setting";


  // base url
  public static final String BASE_URL = "https://cms.provider.example";
  /**
   * Begins and ends with a slash because BASE_URL has no trailing slash, so the two join directly.
   */
  public static final String URL_SUFFIX = "/dgs_api/";

  public static final String BrowseAction = "Browse";
  public static final String ImportAction = "Import";
  public static final String ExportAction = "Export";

  /**
   * Must match the fully qualified name of DownloadFileService in this package, so moving or
   * renaming that class means updating this string.
   */
  public static final String RUNNING_SERVICE = "de.landano.dgs.utils.DownloadFileService";
}
