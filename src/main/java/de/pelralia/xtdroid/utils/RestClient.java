/*
 * Holds the connection settings for the sync web server in static fields and wraps its REST
 * interface: GET requests for reports, commands and single objects, form POSTs, and a file upload.
 * readSettings fills host, port, credentials, timeouts and encodingMode from preferences and
 * builds baseUrl, which every request method prefixes to its path. Parameters are JSON text that
 * is encoded with XTRESTEncode and appended as a path segment, and answers are parsed into
 * org.json objects or arrays. Every request returns null on failure and leaves a message in
 * lastError. Helpers convert GUID spellings, quote values, and convert between Calendar and the
 * day-count doubles the server uses.
 */
package de.pelralia.xtdroid.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.android.vending.licensing.util.Base64;

import de.pelralia.xtdroid.preferences.PreferencesEdit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	public static String host = "";
	public static String port = "";
	public static boolean useSsl = false;
	public static String loginName = "";
	public static String password = "";
	/**
	 * Selects the codec for XTRESTEncode and XTRESTDecode: 2 picks the Android variant, and any
	 * other value picks the standard one.
	 */
	public static int encodingMode = 1;
	public static String baseUrl = "";
	/**
	 * Read timeout only; the connect timeout is a fixed 5000 ms in each request method.
	 * readSettings sets it from seconds times 1000.
	 */
	public static int timeoutMillis = 10000;
	/**
	 * After readSettings this holds milliseconds (setting value times 1000), not the initial 90.
	 */
	public static int allowedTimeDifference = 90;
	/**
	 * Set by each request method when it fails or is redirected to another host; GetRESTObject,
	 * PostRESTObject and ExecuteRESTUpload clear it first.
	 */
	public static String lastError;
	/**
	 * Combined with serverVersion to choose the quoting in XTRESTQuoteGUID and XTRESTDatetimeUTC.
	 */
	public static int dateFormatStyle;
	static int serverVersion = 0; //Zu Beginn noch nicht bekannt.
	
	/**
	 * Builds a TLS context from the platform's default trust managers (init with a null KeyStore
	 * loads the default store) and installs it as the process-wide default socket factory. It runs
	 * before every HTTPS connection, so it also affects HttpsURLConnections opened elsewhere; if
	 * it fails, the stack trace is printed and the previous default stays.
	 */
	private static void trustAllCertificates() {
		//Vertrauensstellung über die Zertifikatsprüfung der Plattform
		SSLContext sc = null;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	  
	/**
	 * Delegates to the platform default verifier, so HTTPS hostnames are checked exactly as
	 * without it; it is set on each connection individually.
	 */
	static final HostnameVerifier allowAllHostnames = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	/**
	 * Wraps nr in quotes for use inside a query. Below server version 3, styles 0 to 2 give single
	 * quotes and the rest give backslash-escaped double quotes. From version 3 on, styles 0, 1 and
	 * 3 give single quotes. Example: nr ABC, version 2, style 3 gives \"ABC\", but version 3,
	 * style 3 gives 'ABC'.
	 */
	public static String XTRESTQuoteGUID(String nr) {
		String ret;
		if (serverVersion < 3) {
			switch (dateFormatStyle) {
			case 0:
				ret = String.format("'%s'", nr);
				break;
			case 1:
				ret = String.format("'%s'", nr);
				break;
			case 2:
				ret = String.format("'%s'", nr);
				break;
			case 3:
				ret = String.format("\\\"%s\\\"", nr);
				break;
			default:
				ret = String.format("\\\"%s\\\"", nr);
			}
		} else {
			switch (dateFormatStyle) {
			case 0:
				ret = String.format("'%s'", nr);
				break;
			case 1:
				ret = String.format("'%s'", nr);
				break;
			case 2:
				ret = String.format("\\\"%s\\\"", nr);
				break;
			case 3:
				ret = String.format("'%s'", nr);
				break;
			default:
				ret = String.format("\\\"%s\\\"", nr);
			}
		}
		return ret;
	}

	/**
	 * Formats the instant in UTC as a date literal. Before version 3: style 0 gives #2020-01-01
	 * 12.00.00#, styles 1 and 2 give {ts'2020-01-01 12:00:00'}, and others give \"2020-01-01
	 * 12:00:00\". From version 3 on, every style gives {dt 2020-01-01 12:00:00}.
	 */
	public static String XTRESTDatetimeUTC(Calendar jcal) {
		String ret = "";
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (serverVersion < 3)
		{
			switch (dateFormatStyle) {
			case 0:
				dateFmt = new SimpleDateFormat("#yyyy-MM-dd HH.mm.ss#", Locale.US);
				dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret =  dateFmt.format(jcal.getTimeInMillis());
				break;
			case 1:
			case 2:
				dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret =  String.format("{ts'%s'}", dateFmt.format(jcal.getTimeInMillis()));
				break;

			case 3:
				// Backslash and double quote are not pattern letters, so SimpleDateFormat copies
				// them literally around the date.
				dateFmt = new SimpleDateFormat("\\\"yyyy-MM-dd HH:mm:ss\\\"", Locale.US);
				dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret =  dateFmt.format(jcal.getTimeInMillis());
				break;
			default:
				dateFmt = new SimpleDateFormat("\\\"yyyy-MM-dd HH:mm:ss\\\"", Locale.US);
				dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret =  dateFmt.format(jcal.getTimeInMillis());
			}
		} else {
			dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret =  "{dt "+dateFmt.format(jcal.getTimeInMillis()) + "}";
		}
		return ret;
	}

	/**
	 * Byte-to-text codec for URL parameters and JSON field values, switched by encodingMode.
	 */
	public static String XTRESTEncode(byte[] b) {
		if (encodingMode == 2)
			return XTFuncs.encodeAndroid(b);
		else
			return XTFuncs.encodeStandard(b);
	}

	public static byte[] XTRESTDecode(String s) {
		if (encodingMode == 2)
			return XTFuncs.decodeAndroid(s);
		else
			return XTFuncs.decodeStandard(s);
	}

	/**
	 * A 32-character hex GUID is split 8-4-4-4-12 with dashes, then braces are removed and the
	 * result is uppercased. A null input gives an empty string.
	 */
	public static String UncompressGUIDNoBrackets(String s) {
		if (s != null) {
			s = new String(s);
			if (s.length() == 32) 
				s = String.format("%s-%s-%s-%s-%s", s.substring(0, 8),
						s.substring(8, 12), s.substring(12, 16),
						s.substring(16, 20), s.substring(20, 32));
			s = s.replace("{", "");
			s = s.replace("}", "");
			s = s.toUpperCase();
			return s;
		} else {
			return "";
		}
	}
	/**
	 * Produces the braced form: 32 characters are dashed to 36, and 36 are wrapped to 38. Example:
	 * 0123456789abcdef0123456789abcdef becomes {01234567-89AB-CDEF-0123-456789ABCDEF}. Strings of
	 * 38 or more characters, or of other lengths, are only uppercased.
	 */
	public static String UncompressGUID(String s) {
		if (s != null) {
			s = new String(s);
			if (s.length() < 38) {
				if (s.length() == 32) {
					s = String.format("%s-%s-%s-%s-%s", s.substring(0, 8),
							s.substring(8, 12), s.substring(12, 16),
							s.substring(16, 20), s.substring(20, 32));
				}
				if (s.length() == 36) {
					s = "{" + s + "}";
				}
			}
			return s.toUpperCase();
		} else {
			return "";
		}
	}

	public static String CompressGUIDOnlyBrackets(String s) {
		if (s != null) {
			s= s.replace("{", "");
			s= s.replace("}", "");
			return s.toUpperCase();
		} else {
			return "";
		}
	}
	
	/**
	 * The inverse of UncompressGUID: dashes and braces are removed, leaving 32 uppercase hex
	 * characters for a well-formed GUID. Null gives an empty string.
	 */
	public static String CompressGUID(String s) {
		if (s != null) {
			s= s.replace("-", "");
			s= s.replace("{", "");
			s= s.replace("}", "");
			return s.toUpperCase();
		} else {
			return "";
		}
	}

	/**
	 * Converts a day count from 1899-12-30 00:00 in the default time zone: the integer part adds
	 * days, and the fraction is rounded to whole seconds and split into hours, minutes and
	 * seconds. Example: 2.25 gives Days 2 and TotalSeconds 21600, so Hours 6, giving 1900-01-01
	 * 06:00. Zero or negative input gives the 1970 epoch instant.
	 */
	public static Calendar XTDelphiDateTimeToJava(double d) {
		Calendar jCal = Calendar.getInstance();
		if (d > 0) {
			jCal.set(Calendar.YEAR, 1899);
			jCal.set(Calendar.MONTH, 11);
			jCal.set(Calendar.DAY_OF_MONTH, 30);
			jCal.set(Calendar.HOUR_OF_DAY, 0);
			jCal.set(Calendar.MINUTE, 0);
			jCal.set(Calendar.SECOND, 0);
			jCal.set(Calendar.MILLISECOND, 0);
			int Days = (int) d;
			// If the fraction rounds up to 86400 seconds, Hours becomes 24, and the later add
			// carries it into the next day.
			int TotalSeconds = (int) Math.round((d - (Days)) * 24 * 60 * 60);
			int Minutes = TotalSeconds / 60;
			int Hours = Minutes / 60;
			Minutes = Minutes - (Hours * 60);
			int Seconds = TotalSeconds - (Hours * 60 * 60) - (Minutes * 60);
			jCal.add(Calendar.DATE, Days);
			jCal.add(Calendar.HOUR_OF_DAY, Hours);
			jCal.add(Calendar.MINUTE, Minutes);
			jCal.add(Calendar.SECOND, Seconds);
		} else {
			jCal.setTimeInMillis(0);
		}
		return jCal;
	}
	
	/**
	 * Same arithmetic as XTDelphiDateTimeToJava, but the base date and the additions are taken in
	 * UTC, so no local offset or daylight-saving shift enters.
	 */
	public static Calendar XTDelphiDateTimeToJavaUTC(double dateTime) {
		Calendar jCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (dateTime > 0) {
			jCal.set(Calendar.YEAR, 1899);
			jCal.set(Calendar.MONTH, 11);
			jCal.set(Calendar.DAY_OF_MONTH, 30);
			jCal.set(Calendar.HOUR_OF_DAY, 0);
			jCal.set(Calendar.MINUTE, 0);
			jCal.set(Calendar.SECOND, 0);
			jCal.set(Calendar.MILLISECOND, 0);
			int Days = (int) dateTime;
			int TotalSeconds = (int) Math.round((dateTime - (Days)) * 24 * 60 * 60);
			int Minutes = TotalSeconds / 60;
			int Hours = Minutes / 60;
			Minutes = Minutes - (Hours * 60);
			int Seconds = TotalSeconds - (Hours * 60 * 60) - (Minutes * 60);
			jCal.add(Calendar.DATE, Days);
			jCal.add(Calendar.HOUR_OF_DAY, Hours);
			jCal.add(Calendar.MINUTE, Minutes);
			jCal.add(Calendar.SECOND, Seconds);
		} else {
			jCal.setTimeInMillis(0);
		}
		return jCal;		
		}

	/**
	 * Inverse of the conversions above, computed in UTC. Milliseconds are cleared first, and an
	 * instant of exactly 0 ms maps to 0. Whole days come from UTC midnight, and the time of day
	 * becomes the fraction.
	 */
	public static double XTJavaDateTimeToDelphi(Calendar ptJavaCal) {
		Calendar tmpCal = ptJavaCal;  
		tmpCal.set(Calendar.MILLISECOND, 0);
        double delphiDateTime = 0;
		if (tmpCal.getTimeInMillis() != 0) { 	
			// Konvertierung in die UTC-Zeit
			Calendar utcCBuilderCal = XTFuncs.XTDateTimeLocalToUTC(tmpCal);
			// Berechnung des Datums (hier auf Basis UTC)
            // 25569 = Anzahl der Tage seit 01.01.1970 bis zum 30.12.1899 (inklusive Schaltjahre)
			Calendar cls2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cls2.setTimeInMillis(utcCBuilderCal.getTimeInMillis());
			// Truncating to UTC midnight makes the millis an exact multiple of 86400000, so d2 is
			// a whole number of days since 1970.
			cls2.set(Calendar.HOUR_OF_DAY, 0);
			cls2.set(Calendar.MINUTE, 0);
			cls2.set(Calendar.SECOND, 0);
			cls2.set(Calendar.MILLISECOND, 0); // Abrunden
            cls2.setTime(cls2.getTime());
            double d = cls2.getTimeInMillis();
			double d2 = d / 86400000;
            // Example: 2020-01-01 is 18262 days after 1970, plus 25569 gives 43831.
            d = 25569 + d2;
			d = Math.ceil(d);
            
            
            final double SECS_PER_HOUR = 60 * 60;
            final double SECS_PER_MINUTE = 60;

            // Berechne nun die Anzahl an Hours, Minuten, Sekunden
            double  dSeconds = utcCBuilderCal.get(Calendar.HOUR_OF_DAY) * SECS_PER_HOUR
                              + utcCBuilderCal.get(Calendar.MINUTE) * SECS_PER_MINUTE
                              + utcCBuilderCal.get(Calendar.SECOND);
            // Seconds ist nun die Anzahl an Sekunden
            double SecsPerDay = 60 * 60 * 24;
			// Example: 12:00:00 UTC is 43200 s, and 43200 / 86400 = 0.5, so the result is 43831.5.
			d2 = dSeconds / SecsPerDay;
            delphiDateTime = d + d2;
           	
        } else {
            delphiDateTime = 0;
        }
        return delphiDateTime;
	}
	/**
	 * Normalizes the GUID to braced uppercase form before encoding, so the server receives one
	 * spelling whatever form the caller holds.
	 */
	public static String BuildGUIDForHttp(String sSource) {
		if (sSource == null) return "";
		String sResult = UncompressGUID(sSource);
		return XTRESTEncode(sResult.getBytes());
	}
	
	/**
	 * Turns text into the encoded form the server expects: CRLF line ends, ISO-8859-1 bytes, then
	 * XTRESTEncode. Characters outside Latin-1 are replaced by Charset.encode's replacement byte.
	 */
	public static String BuildStringForHttp(String sSource) {
		if (sSource == null) return "";
		String sResult = sSource;
		Charset DC = Charset.forName("UTF-8");
		Charset C = Charset.forName("ISO-8859-1");
		// Collapsing CRLF to LF first keeps the next step from turning an existing CRLF into CR CR
		// LF.
		sResult = sResult.replaceAll("\r\n", "\n");
		sResult = sResult.replaceAll("\n", "\r\n");
		byte[] bytes = C.encode(DC.decode(ByteBuffer.wrap(sResult.getBytes()))).array(); 

		return XTRESTEncode(bytes);
	}
	
	/**
	 * Runs the select as a report and reads fieldname from the first row. The default is returned
	 * when there is no answer, the answer is empty, or the field is missing or not a number.
	 * sqlSelect is inserted between JSON quotes as is.
	 */
	public static double XTDBRESTOpenSqlGetFieldValue(String sqlSelect, String fieldname, double defaultValue) {
		JSONObject obj;
		JSONArray a = GetRESTReport("{\"sqlselect\":\"" + sqlSelect + "\"}");
		double value = defaultValue;
		if (a != null && a.length() > 0) {
			try {
				obj = a.getJSONObject(0);
				value = obj.getDouble(fieldname);
			} catch (JSONException e) {
				e.getMessage();
			}
		}
		return value;
	}
	
	/**
	 * Same as the double overload but reads an int.
	 */
	public static int XTDBRESTOpenSqlGetFieldValue(String sqlSelect, String fieldname, int defaultValue) {
		JSONObject obj;
		JSONArray a = GetRESTReport("{\"sqlselect\":\"" + sqlSelect + "\"}");
		int value = defaultValue;
		if (a != null && a.length() > 0) {
			try {
				obj = a.getJSONObject(0);
				value = obj.getInt(fieldname);
			} catch (JSONException e) {
				e.getMessage();
			}
		}
		return value;
	}

	/**
	 * Same lookup for text. Fields whose names end in _nr are decoded as GUIDs, and all others as
	 * encoded strings.
	 */
	public static String XTDBRESTOpenSqlGetFieldValue(String sqlSelect, String fieldname, String defaultValue) {
		JSONObject obj;
		JSONArray a = GetRESTReport("{\"sqlselect\":\"" + sqlSelect + "\"}");
		String value = defaultValue;
		if (a != null && a.length() > 0) {
			try {
				obj = a.getJSONObject(0);
				if (obj != null) {
					if (fieldname.endsWith("_nr"))
						value = GetGUIDFromJSON(obj, fieldname);
					else
						value = GetStringFromJSON(obj, fieldname);
				}
			} catch (JSONException e) {
				e.getMessage();
			}
		}
		return value;
	}
	

	
	/**
	 * Reverses BuildStringForHttp: the decoded bytes are read as ISO-8859-1, re-encoded as UTF-8,
	 * trimmed, and CRLF becomes LF. A missing key yields optString's empty string.
	 */
	public static String GetStringFromJSON(JSONObject obj, String key) {
		String ret = "";
		Charset DC = Charset.forName("UTF-8");
		Charset C = Charset.forName("ISO-8859-1");
		ByteBuffer aa =			DC.encode(C.decode(ByteBuffer.wrap(XTRESTDecode(obj.optString(key)))));
		ret = new String(aa.array()).trim();
		
		ret = ret.replaceAll("\r\n", "\n");
		return ret;
	}
	
	/**
	 * Decodes the field and strips braces, leaving the dashed uppercase form.
	 */
	public static String GetGUIDFromJSON(JSONObject obj, String key) {
		byte[] sb = XTRESTDecode(obj.optString(key));
		String ret = new String(sb);
		ret = ret.replace("{", "");
		ret = ret.replace("}", "");
		ret = ret.toUpperCase();
		return ret;
	}

	/**
	 * GET to baseUrl/sUrl, with sParam encoded as an extra path segment when it is non-empty.
	 * Returns the parsed array, or null with lastError set. lastError is not cleared beforehand.
	 */
	public static JSONArray GetRESTRequest(String sUrl, String sParam) {
		JSONArray jsonArray = null;
		String s = "";
        BufferedReader reader = null;
        HttpURLConnection conn = null;
		try {
			s = baseUrl + "/" + sUrl;
            if (sParam != null && !sParam.equals(""))
            	s += "/" + XTRESTEncode(sParam.getBytes());
			URL url = null;
			try {
				url = new URL(s);
			} catch (MalformedURLException e1) {
				lastError = "Error: "+e1.getMessage();
			}
			if (url != null) {
				// Only https URLs get the socket factory and the hostname verifier; other
				// protocols use a plain HttpURLConnection.
				if (url.getProtocol().toLowerCase().equals("https")) {
					trustAllCertificates();
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					https.setHostnameVerifier(allowAllHostnames);
					conn = https;
				} else {
	            conn = (HttpURLConnection)url.openConnection();
				}
			}
			if (conn != null)
			{
	            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
	            conn.setRequestProperty("Authorization",
	                    "Basic " + Base64.encode((loginName + ":" + password).getBytes()));
	            conn.setRequestMethod("GET");
	            conn.setReadTimeout(timeoutMillis);
	            conn.setConnectTimeout(5000);
	
				String s2 = "";
	
				try {
					conn.connect();
					// For error statuses, getInputStream throws, and the outer catch records the
					// message.
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					// A redirect to another host is only noted in lastError; the body is still
					// read and returned.
					if (!url.getHost().equals(conn.getURL().getHost()))
						lastError = "Error: "+String.format("Redirected to %s",
								conn.getURL().getHost());
					StringBuilder sb = new StringBuilder();
					String line = null;
					// readLine drops the line breaks, so the body is joined into one line before
					// parsing.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					s2 = sb.toString();
		
					if (!s2.contains("IP-Check failed")) {
						try {
							// An answer carrying statuscode is a single object; wrapping it in
							// brackets lets it parse as a one-element array.
							if (s2.contains("\"statuscode\":"))
								s2 = "["+s2+"]";
							jsonArray = new JSONArray(s2);
						} catch (JSONException e) {
							lastError = "Error: "+s2;
						}
					} else {
						lastError = "Error: "+s2;
					}
				} catch (Exception e) {
					e.getMessage();
					lastError = "Error: "+e.getMessage();
				} finally {
					// Disconnect runs on every path once a connection exists; the reader is closed
					// in the outer finally.
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.getMessage();
			lastError = "Error: "+e.getMessage();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonArray;		
	}

	/**
	 * Builds a form body such as a=1&b=x%20y, URL-encoding each key and value as UTF-8. Every
	 * value must be non-null, since toString is called on it.
	 */
	public static String contentValues2String(ContentValues cv) throws UnsupportedEncodingException {
	    StringBuilder sb = new StringBuilder();
	    boolean firstItem = true;
	    for (Map.Entry<String, Object> valueEntry : cv.valueSet()) {
	        if (firstItem) {
	            firstItem = false;
	        } else {
	        	sb.append("&");
	        }
	        sb.append(URLEncoder.encode(valueEntry.getKey(), "UTF-8"));
	        sb.append("=");
	        sb.append(URLEncoder.encode(valueEntry.getValue().toString(), "UTF-8"));
	    }
	    return sb.toString();
	}
	
	/**
	 * GET of one object at baseUrl/sUrl/<compressed GUID>. Any status other than 200 is turned
	 * into an exception so that it lands in lastError. Returns null on failure.
	 */
	public static JSONObject GetRESTObject(String sUrl, String sNr) {
		JSONObject jsonObj = null;
		String s = sUrl+"/"+CompressGUID(sNr);
		lastError = "";
		URL url = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
		try {
			s = baseUrl + "/" + s;
			try {
				url = new URL(s);
			} catch (MalformedURLException e1) {
				lastError = "Error: "+e1.getMessage();
			}
			if (url != null) {
				if (url.getProtocol().toLowerCase().equals("https")) {
					trustAllCertificates();
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					https.setHostnameVerifier(allowAllHostnames);
					conn = https;
				} else {
	            conn = (HttpURLConnection)url.openConnection();
				}
			}
			if (conn != null)
			{
	            conn.setUseCaches(false);
	            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
	            conn.setRequestProperty("Authorization",
	                    "Basic " + Base64.encode((loginName + ":" + password).getBytes()));
	            conn.setRequestMethod("GET");
	            conn.setReadTimeout(timeoutMillis);
	            conn.setConnectTimeout(5000);
	
				String s2 = "";
				// stays 0 if the server could not be reached
				int responseCode = 0;
	
				try {
					conn.connect();
					responseCode = conn.getResponseCode();
			        // Rejecting non-200 here keeps getInputStream from being reached for error
			        // statuses.
			        if (responseCode != HttpsURLConnection.HTTP_OK) {
			            throw new Exception("Invalid response from server: " 
		                + String.format(Locale.US, "%d", responseCode));
			        }
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					if (!url.getHost().equals(conn.getURL().getHost()))
						lastError = "Error: "+String.format("Redirected to %s",
								conn.getURL().getHost());			
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					s2 = sb.toString();
		
					if (!s2.contains("IP-Check failed")) {
						try {
							jsonObj = new JSONObject(s2);
						} catch (JSONException e) {
							lastError = "Error: "+s2;
						}
					} else {
						lastError = "Error: "+s2;
					}
				} catch (Exception e) {
					e.getMessage();
					lastError = "Error: "+e.getMessage();
					// A 401 replaces the generic message with a login hint.
					if (responseCode == 401)
						lastError = "Login incorrect (" + e.getMessage()	+ ")";
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.getMessage();
			lastError = "Error: "+e.getMessage();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonObj;		
	}
	
	/**
	 * POSTs params as a form body to baseUrl/sUrl/<compressed GUID> and parses the answer as a
	 * JSON object. 200 and 201 count as success. On failure it returns null with lastError set.
	 */
	public static JSONObject PostRESTObject(String sUrl, String sNr, ContentValues params) {
		JSONObject jsonObj = null;
		String s = sUrl+"/"+CompressGUID(sNr);
		lastError = "";
		URL url = null;
        BufferedWriter writer = null;
        HttpURLConnection conn = null;
		try {
			s = baseUrl + "/" + s;
			// Unlike the GET methods, a malformed URL throws straight to the outer catch.
			url = new URL(s);
			String query = contentValues2String(params);
			if (url.getProtocol().toLowerCase().equals("https")) {
				trustAllCertificates();
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(allowAllHostnames);
				conn = https;
			} else {
            conn = (HttpURLConnection)url.openConnection();
			}
			/* optional request header */

			if (conn != null)
			{
	            conn.setReadTimeout(timeoutMillis);
	            conn.setConnectTimeout(5000);
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setRequestMethod("POST");
	            conn.setUseCaches(false);
	            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            conn.setRequestProperty("charset", "utf-8");
	            // Character count equals byte count here because URL encoding leaves only ASCII in
	            // query.
	            conn.setRequestProperty("Content-Length", Integer.toString(query.length()));
	            conn.setRequestProperty("Authorization",
	                    "Basic " + Base64.encode((loginName + ":" + password).getBytes()));
	            
				try {
	                OutputStream os = conn.getOutputStream();
	
					writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					// The body must be fully written and closed before getResponseCode, which
					// sends the request and waits for the answer.
					writer.close();
	                os.close();
					final int responseCode = conn.getResponseCode();
			        if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				        StringBuilder sb = new StringBuilder();
				        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				 
				        // Read data sent from server
				        String output;
				        while ((output = br.readLine()) != null) {
				            sb.append(output);
				        }

				        br.close();
						String s2 = sb.toString();
			            if (!s2.contains("IP-Check failed")) {
			            	try {
					            jsonObj = new JSONObject(s2);
			            	} catch (JSONException e) {
								lastError = "Error: "+s2;
							}
			            } else {
			        		lastError = "Error: "+sb.toString();
			            }
					} else {
						lastError = "Error: Invalid response from server: "
								+ String.format(Locale.US, "%d", responseCode);
					}
				} catch (Exception e) {
					e.getLocalizedMessage();
					lastError = "Error: "+e.getLocalizedMessage();
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
			lastError = "Error: "+e.getLocalizedMessage();
		} 
		return jsonObj;		
	}

  /**
   * Reports are GETs to the report path, with the JSON parameter encoded.
   */
  public static JSONArray GetRESTReport(String sParam) {
	  return GetRESTRequest("report", sParam);
  }

  /**
   * sParam is inserted as a raw JSON value, so it must already be valid JSON, such as a quoted
   * string or an object.
   */
  public static JSONArray ExecuteRESTCommand(String sParam) {
	  return GetRESTRequest("command", "{\"command\":"+sParam+"}");
  }
  
  /**
   * The statement is placed between JSON quotes unescaped.
   */
  public static JSONArray XTDBRESTOpenSQL(String sSQL) {
	  return GetRESTReport(String.format("{\"sqlselect\":\"%s\"}", sSQL));
  }

  public static JSONArray XTDBRESTExecuteSQL(String sSQL) {
	  return GetRESTReport(String.format("{\"sqlcommand\":\"%s\"}", sSQL));
  }
  
  public static JSONObject XTRESTGetObjectSyncClient(String sNr) {
	  return GetRESTObject("syncclient", sNr);
  }
  
  /**
   * Fetches the system object under a fixed GUID.
   */
  public static JSONObject XTRESTGetObjectSystem() {
	  return GetRESTObject("system", "11111111-1111-1111-1111-111111111111");
  }
  					
/**
 * Uploads a file through UploadClient. Metadata (name, size, modification time as a day count, and
 * optional GUID references) is sent as encoded JSON in the URL path. Returns the parsed answer or
 * null with lastError set. The four _Nr arguments must be non-null; an empty string omits the
 * field.
 */
public static JSONObject ExecuteRESTUpload(String sFilename, String sFilenameSource, String sClient_Nr, String sProject_Nr, String sDocumentFolder_Nr, String sCreator_Nr)
{
	//Request/Response Informationen
	JSONObject response =null;
	//Datei Informationen
	Calendar calendarFilename = new GregorianCalendar();
	// The default-zone calendar is converted to UTC inside XTJavaDateTimeToDelphi, so filedate is
	// a UTC day count.
	calendarFilename.setTimeInMillis((new File(sFilename)).lastModified());
	
	String sJSON = "";

	// The name reported in the metadata comes from sFilenameSource, while the uploaded part is
	// named after sFilename.
	String sFileNameEncoded = new File(sFilenameSource).getName();
	sFileNameEncoded = XTRESTEncode(sFileNameEncoded.getBytes());
	sJSON ="{"+String.format("\"filename\":\"%s\"", sFileNameEncoded);
	sJSON +=","+String.format(Locale.US, "\"filesize\":%d", new File(sFilename).length() );
	// filedate is written as a bare JSON number, for example 43831.5.
	sJSON += "," +String.format("\"filedate\":%s", String.valueOf(XTJavaDateTimeToDelphi(calendarFilename)));
	if (!sProject_Nr.equals(""))
		sJSON += "," +String.format("\"project_nr\":\"%s\"", BuildGUIDForHttp(sProject_Nr));
	if (!sClient_Nr.equals(""))
		sJSON += "," +String.format("\"client_nr\":\"%s\"", BuildGUIDForHttp(sClient_Nr));
	if (!sDocumentFolder_Nr.equals(""))
		sJSON += "," +String.format("\"documentfolder_nr\":\"%s\"", BuildGUIDForHttp(sDocumentFolder_Nr));
	if (!sCreator_Nr.equals(""))
		sJSON += "," +String.format("\"creator_nr\":\"%s\"", BuildGUIDForHttp(sCreator_Nr));
	
	sJSON +="}";
	String sURL = "{\"params\":"+sJSON+"}";
	File file = new File(sFilename);
	
	lastError = "";
	String sURLU = baseUrl + "/" + "upload";
	// sURL was just built, so it always passes this check.
	if (sURL != null && !sURL.equals(""))
		sURLU += "/" +XTRESTEncode(sURL.getBytes());
	UploadClient uc = new UploadClient();
	uc.addFile("filename", sFilename, XTRESTEncode(new File(sFilename).getName().getBytes()));
	try {
	    String sMsg = uc.execute(sURLU);
	    // A null reply from UploadClient produces a message naming the file and target URL.
	    if (sMsg != null) {
	    	if (!sMsg.contains("IP-Check failed")) {
	    		try {
	    			response = new JSONObject(sMsg);
	    		} catch (JSONException e) {
	    			lastError = "Error: "+sMsg;
	    		}
	    	} else{
		        lastError = "Error: "+sMsg;
	    	}
	    } else {
	    	lastError = "Unkown error sending file '"+sFilename+"' to '"+sURLU+"'"; 
	    }
	} catch (Exception e) {
        e.getLocalizedMessage();
        lastError = "Error: "+e.getLocalizedMessage();
    }
	return response;
}

/**
 * Loads the server settings from preferences and rebuilds baseUrl. It must run before any request,
 * because every URL starts with baseUrl. It returns true in every case.
 */
public static boolean readSettings(ContextWrapper cw) {
	SharedPreferences sp = PreferencesEdit.getXTPreferences(cw);
	useSsl = sp.getBoolean("sync_webserver_usessl", false);
	host = sp.getString("sync_webserver_url", "");
	port = sp.getString("sync_webserver_port", "8090");
	loginName = sp.getString("sync_webserver_loginname", "admin");
	password = sp.getString("sync_webserver_password", "admin");
	try {
		// A non-numeric setting falls back to the default instead of failing.
		encodingMode = Integer.parseInt(sp.getString("sync_webserver_encoding", "1"));
	} catch (NumberFormatException e) {
		encodingMode = 1;
	}
	try {
		allowedTimeDifference = Integer.parseInt(sp.getString("sync_allowedtimedifferenceonserver", "90")) * 1000;
	} catch (NumberFormatException e) {
		allowedTimeDifference = 90 * 1000;
	}
	try {
		timeoutMillis = Integer.parseInt(sp.getString("sync_timeout", "10")) * 1000;
	} catch (NumberFormatException e) {
		timeoutMillis = 10000;
	}
	// A scheme prefix is stripped so the scheme is chosen only by useSsl, and the host does not
	// end up with two prefixes.
	if (host.startsWith("http://") && !host.equals(""))
		host = host.substring(7);
	if (host.startsWith("https://") && !host.equals(""))
		host = host.substring(8);
	baseUrl = String.format("%s:%s", RestClient.host, RestClient.port);
	if (!RestClient.useSsl)
		baseUrl = "http://" + baseUrl;
	else
		baseUrl = "https://" + baseUrl;
	return true;
}
}
