/*
 * Declares the Java entry points into the native library "iKlib", which the static block loads the
 * first time the class is initialised. Every method is static and native, so their behaviour is
 * defined outside Java. Methods returning long hand out handles that callers pass back to methods
 * of the same family and release with its Delete call. KleeDisconnected does this for HTTP: it
 * calls K_ExecuteURL, then the K_HttpResponse getters, then K_HttpResponse_Delete.
 */
package commerce.kleegroup.com.iklib;

public class jniInterface {
    static {
        // Loading in the static initialiser means a missing or unloadable library fails class
        // initialisation with an UnsatisfiedLinkError before any native method can be called.
        System.loadLibrary("iKlib");
    }
    public static native String K_GetVersion();
    public static native String K_GetConfigVariable(String nom);
    public static native void K_SetConfigVariable(String nom, String value);
    public static native long K_ValueType_Create (long l, String s);
    public static native int K_ValueType_Delete (long l);
    public static native String K_ValueType_GetString (long l);
    public static native int K_ValueType_SetString (long l, String s);
    public static native String K_GetLastErrorMessage();
    public static native int K_GetLastXMLStatus();
    public static native int K_InstallDB(String login, String password, Object context, String key);
    /**
     * KleeDisconnected calls this with an empty user and maps the returned codes -1 to 6 onto HTTP
     * statuses.
     */
    public static native int K_LoginUser(String user, String password);
    public static native int K_Logout();
    public static native int K_Replicate(Object context, String key);
    public static native long K_Record_Create(String name);
    public static native int K_Record_Delete(long record);
    public static native int K_Record_BeginUpdate(long record);
    public static native int K_Record_EndUpdate(long record);
    /**
     * The value is passed as a long, the same type that K_ValueType_Create returns as a handle.
     */
    public static native int K_Record_SetColumnValue(long record, String column, long value);
    public static native long K_Record_GetColumnValue(long record, String column);
    public static native long K_Statement_Create(String sql);
    public static native int K_Statement_Delete(long statement);
    public static native int K_Statement_Execute(long statement);
    public static native long K_Query_Create(String sql);
    public static native int K_Query_Delete(long query);
    public static native int K_Query_Fetch(long query);
    public static native int K_QueryRecord_Delete(long queryRecord);
    public static native int K_QueryRecord_Fetch(long queryRecord);
    public static native int K_QueryRecord_Create(long query, String entityName);
    public static native int K_Rollback();
    public static native int K_BeginTransaction();
    public static native int K_Commit();
    public static native int K_SendMail(String to, String cc, String bcc, String subject, String body, Object attachments, String key);
    public static native boolean K_IsLogged();
    public static native int K_PrintPDF(String printerName, Object pdfDoc, String key);
    public static native long K_ExecuteURL(String url, String method, String data, String headers, String options);
    public static native String K_ExecuteURL_GetXML(String url, String headers);
    public static native String K_ExecuteURL_PostXML(String url, String headers);

    public static native int K_HttpResponse_Delete(long URLResponsePtr);
    public static native byte[] K_HttpResponse_GetBody(long URLResponsePtr);
    public static native String K_HttpResponse_GetHeader(long URLResponsePtr, String name);
    /**
     * Returns every header in one string, which KleeDisconnected splits into lines on newline and
     * then at each line's first colon.
     */
    public static native String K_HttpResponse_GetFullHeadersString(long URLResponsePtr);
    public static native int K_HttpResponse_GetStatus(long URLResponsePtr);
    public static native int K_HttpResponse_GetErrorCode(long URLResponsePtr);
}
