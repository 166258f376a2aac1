/*
 * Installs a process-wide uncaught exception handler that turns a crash into a text report, posts
 * it to a bug server, then ends the process. register installs it once per process.
 * uncaughtException captures the stack trace and passes it to errorsubmmit, which builds a summary
 * of OS release, brand, model, client and time. report_post then sends that summary as a
 * URL-encoded form POST along with panda._imei. The context given at construction sits in a static
 * field that the crash path later reads and casts to Activity.
 */
package com.normelor.panda.java;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.normelor.panda.channel.panda;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    
    private static Context _context;
    /**
     * Checked and set under the class lock in register, so only the first call installs a handler.
     */
    private static volatile boolean _isRegistered = false;
    private Thread.UncaughtExceptionHandler _original;
    static String subject = "\ufffd\ufffd\u00e8\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u2df4\ufffd\ufffd";
    static String recipients = "reports@mail.example";
    static String bugserver = "http://bugreport.example:8080/bugreport/bugreport";
    
    private ErrorHandler(Context context) {
        _context = context;
        // Holds whatever default handler existed before register replaces it.
        _original = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void errorsubmmit(Context context,String stack){
    	// Stays 0 when the package lookup fails, so the client line then ends in "v0".
    	int cver = 0;
    	try {
    		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);   
    		cver=info.versionCode;
    	} catch (NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date now=new Date();
    	String time = df.format(now);
    	ArrayList<String> reportlist = new ArrayList<String>(10);
    	reportlist.add("Version: "+ Build.VERSION.RELEASE);
    	reportlist.add("Brand: "+ Build.BRAND);
    	reportlist.add("Device: "+ Build.MODEL);
    	// substring(1, 8) takes the seven characters at indexes 1 through 7 of the channel string,
    	// followed by "v" and the versionCode.
    	reportlist.add("Client:"+ panda._cchannle.substring(1, 8) +"v"+cver);
    	reportlist.add("Happen:"+ time);
    	// ArrayList.toString joins the entries as "[a, b, c]" on one line, and the stack trace
    	// goes on the lines after it.
    	String body=reportlist.toString();
    	if(stack!=null)body += "\n"+stack;
    	try {
    		// Send failures are printed and dropped so that building a report never throws back
    		// into the crash handler.
    		report_post(body);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    private static String getVersion(Context context){
    	PackageManager manager = context.getPackageManager();
    	// Returned as is when the package lookup fails.
    	String version = "1.5";
    	try {
    		PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
    		version = info.versionName;
    	} catch (NameNotFoundException e) {
    	}
    	return version;
    }

    public void uncaughtException(Thread t,Throwable e){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        PrintStream ps = new PrintStream(baos);  
        // Printing into an in-memory buffer yields the full trace, including causes, as one
        // string.
        e.printStackTrace(ps);
        ErrorHandler.errorsubmmit(_context,baos.toString());
        ((Activity)_context).finish();
        // Ends the process here instead of passing the exception on to another handler.
        System.exit(0);
   }
    
    // One-time (per process) installation of this class as the default
    // uncaught exception handler.
    public static void register(Context context) {
        synchronized (ErrorHandler.class) {
            if (!_isRegistered) {
                _isRegistered = true;
                Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(context));
            }
        }
    }
    
    public static boolean report_post(String custom) throws Exception{
    	// String.valueOf turns a null report into the text "null". Only the report is URL-encoded,
    	// and the IMEI is appended as it is.
    	String slog = "from=1&imei=" + panda._imei + "&bugreport=" + URLEncoder.encode(String.valueOf(custom), "UTF-8");
    	byte[] data = slog.getBytes();
    	URL url = new URL(bugserver);
    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	conn.setConnectTimeout(30*1000);
    	conn.setRequestMethod("POST");
    	conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
    	conn.setRequestProperty("Content-Length", data.length + "");
    	conn.setDoOutput(true);
    	OutputStream outStream = conn.getOutputStream();
    	outStream.write(data);
    	// Blocks until the server answers, and only a 200 status counts as success.
    	int res = conn.getResponseCode();    	
    	if(res==HttpURLConnection.HTTP_OK){
    		return true;
    	}        
        return false;
    }
}
