/*
 * Sends a crash report to the configured form URI as a multipart/form-data POST, carrying the
 * report JSON as a text part and, when the report names a native crash dump, that file as a binary
 * part. Callers queue parts with addParam and addFile into shared lists, executeRequest streams
 * them, and Clean empties the lists again. The body length is computed before anything is written,
 * because the connection uses fixed-length streaming, so each length method must mirror its write
 * method byte for byte. An optional listener receives progress percentages and error codes.
 */
package org.acra.sender;

import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;

public class HttpSenderEx implements ReportSender {
	private static final int TIMEOUT_CONNECT = 3000;
	private static final int TIMEOUT_READ = 3000;
	private static final String REQUEST_METHOD = "POST";
	/**
	 * Separates every part of the body; it is also declared in the request Content-Type header, so
	 * both must use this same value.
	 */
	private static final String BOUNDARY = "******************fD4fH3gL0hK7aI6";
	private static final String NEW_LINE = "\r\n";
	private static final String TWO_HYPHENS = "--";

	private static final String CONTENT_TYPE_BOUNDARY = "multipart/form-data;charset=UTF-8;boundary=%s";
	private static final String CONTENT_DISPOSITION_PARAM = "Content-Disposition: form-data; name=\"%s\"";
	private static final String CONTENT_TYPE_PARAM = "Content-Type: text/plain;charset=UTF-8";
	private static final String CONTENT_LENGTH = "Content-Length: %s";

	private static final String CONTENT_DISPOSITION_FILE = "content-disposition: form-data; name=\"%s\"; filename=\"%s\"";
	private static final String CONTENT_TYPE_FILE = "Content-Type: application/octet-stream";
	private static final String CONTENT_ENCODING_FILE = "Content-Transfer-Encoding: binary";

	/**
	 * Error codes passed to HttpFileUploadListener.onRequestError; executeRequest reports
	 * ERROR_URL and ERROR_NETWORK.
	 */
	public static final int ERROR_URL = 100;
	public static final int ERROR_NETWORK = 200;
	public static final int ERROR_COULD_NOT_WRITE_FILE = 300;

	/**
	 * Connection and streams are kept in fields for one request at a time, so one instance should
	 * not run two requests at once.
	 */
	private String mUrl;
	private HttpURLConnection mConnection;
	private DataOutputStream mOutputStream;
	private DataInputStream mInputStream;

	private HttpFileUploadListener mListener;
	
	/**
	 * Parallel lists: index i of each key list pairs with index i of its value or file list.
	 */
	private ArrayList<String> mParamKeys;
	private ArrayList<String> mParamValues;
	private ArrayList<String> mFileKeys;
	private ArrayList<File> mFiles;
	
	public HttpSenderEx(HttpFileUploadListener listener){
		mUrl = ACRA.getConfig().formUri();
		mListener = listener;
		mParamKeys = new ArrayList<String>();
		mParamValues = new ArrayList<String>();
		mFileKeys = new ArrayList<String>();
		mFiles = new ArrayList<File>();
	}
	
	
	/**
	 * Called after every send, whether it succeeded or failed, so parts never carry over into the
	 * next report.
	 */
	public void Clean() {
		mParamKeys.clear();
		mParamValues.clear();
		mFileKeys.clear();
		mFiles.clear();
	}
	
	public void addParam(String key, String value){
		mParamKeys.add(key);
		mParamValues.add(value);
	}
	
	/**
	 * Only the first file is kept; later calls are ignored until Clean empties the list.
	 */
	public void addFile(String fileKey, File file){
		// 只上传一个文件
		if(mFiles.size()>0) return;
		
		mFileKeys.add(fileKey);
		mFiles.add(file);
	}
	
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			if(report == null){
				Log.d(ACRA.LOG_TAG,"report is enpty");
			}
			Log.d(ACRA.LOG_TAG,"HttpSenderEx send");

			//把崩溃日志信息都转成JSON之后，此处可以采用addParam(String key, String value)的方式增加崩溃信息内容
			String SendContent = report.toJSON().toString();
			// Every report gets a JsonData part.
			if(SendContent != null)
			addParam("JsonData", SendContent);
			else {
				addParam("JsonData", "Null Data!"); 
			}
			// A non-null CRASH_DUMP value is taken as a file path, and that file is attached under
			// the Intent.EXTRA_STREAM key.
			if(report.getProperty(ReportField.CRASH_DUMP) != null){
				Log.d(ACRA.LOG_TAG,"NDK Dump To Server!");
				Log.d(ACRA.LOG_TAG,"Send File Name Is:");
				Log.d(ACRA.LOG_TAG,report.getProperty(ReportField.CRASH_DUMP));
				addFile(Intent.EXTRA_STREAM, new File( report.getProperty(ReportField.CRASH_DUMP)));
			}else 
				Log.d(ACRA.LOG_TAG,"Java Dump To Server!");

			// executeRequest catches its own URL and IO errors and reports them to the listener,
			// so this catch only sees failures raised while building the parts.
			executeRequest();
			Clean();
		} catch (Exception e) {
			Clean();
			throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType()
							+ " report via Http ", e);
		}
	}
	
	public interface HttpFileUploadListener {
		/**
		 * @param code 进度百分比
		 */
		void onRequestProgress(int code);

		/**
		 * @param error 错误代码
		 */
		void onRequestError(int error);
	}

	/**
	 * 执行发送http请求
	 */
	public String executeRequest() {
		try {
			Log.d(ACRA.LOG_TAG,"executeRequest start");
			URL url = new URL(mUrl);
			mConnection = (HttpURLConnection) url.openConnection();
			
			mConnection.setRequestMethod(REQUEST_METHOD);
			mConnection.setConnectTimeout(TIMEOUT_CONNECT);
			mConnection.setReadTimeout(TIMEOUT_READ);
			mConnection.setDoOutput(true);
			// The boundary in this header must match the one written in the body.
			mConnection.setRequestProperty("Content-Type", String.format(CONTENT_TYPE_BOUNDARY, BOUNDARY));
			// Fixed-length mode requires the total byte count up front; the server reads exactly
			// getLengthForParams plus getLengthForFiles bytes.
			mConnection.setFixedLengthStreamingMode(getLengthForParams() + getLengthForFiles());
			
			mOutputStream = new DataOutputStream(mConnection.getOutputStream());
			writeParamsToOutputStream();
			writeFilesToOutputStream();
			// The request must be fully written and closed before the response is read.
			mOutputStream.close();
			
			mInputStream = new DataInputStream(mConnection.getInputStream());
			String response = readInputStream();
			mInputStream.close();
			
			mConnection.disconnect();
			Log.d(ACRA.LOG_TAG,"executeRequest disconnect");
			if(mListener != null){
				mListener.onRequestProgress(100);
			}
			// Returns the server's response body on success, and an empty string after any caught
			// error.
			return response;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if(mListener != null){
				mListener.onRequestError(ERROR_URL);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(mConnection != null) mConnection.disconnect();
			if(mListener != null){
				mListener.onRequestError(ERROR_NETWORK);
			}
		}
		Log.d(ACRA.LOG_TAG,"executeRequest end");
		return "";
	}
	
	/**
	 * 计算发送参数的总字节
	 */
	private int getLengthForParams(){
		int length = 0;
		String temp = "";
		try {
			for (int i = 0; i < mParamKeys.size(); i++) {
				// The value is encoded once here, so its byte count, not its character count, is
				// used for both the header and the total.
				byte[] value = mParamValues.get(i).getBytes();
				temp = "";
				temp += TWO_HYPHENS + BOUNDARY + NEW_LINE;// 标志
				temp += String.format(CONTENT_DISPOSITION_PARAM, mParamKeys.get(i)) + NEW_LINE;// Content-Disposition

				temp += CONTENT_TYPE_PARAM + NEW_LINE;// 内容的类型
				// For a value of "abc" this adds "Content-Length: 3".
				temp += String.format(CONTENT_LENGTH, value.length) + NEW_LINE;// 字节长度

				temp += NEW_LINE;
				// These two line breaks stand for the one before the value and the one after it in
				// writeParamsToOutputStream; the value bytes themselves are added below.
				temp += NEW_LINE;// 提交的内容

				// With no file to follow, the last parameter's boundary is the closing "--boundary--".
				temp += TWO_HYPHENS + BOUNDARY + (i == mParamKeys.size() - 1 && mFiles.isEmpty() ? TWO_HYPHENS : "") + NEW_LINE;// 标志

				// writeBytes emits one byte per character, so the String length equals the bytes
				// written for this framing.
				length += temp.length();
				length += value.length;
			}
		} catch (Exception e) {
			Log.d(ACRA.LOG_TAG,"getLengthForParams error");
		}
		return length;
	}
	
	/**
	 * 写入提交参数到流
	 * @throws IOException 
	 */
	private void writeParamsToOutputStream() throws IOException{
		try {
			for (int i = 0; i < mParamKeys.size(); i++) {
				byte[] value = mParamValues.get(i).getBytes();
				mOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + NEW_LINE);//标志
				mOutputStream.writeBytes(String.format(CONTENT_DISPOSITION_PARAM, mParamKeys.get(i)) + NEW_LINE);//Content-Disposition

				mOutputStream.writeBytes(CONTENT_TYPE_PARAM + NEW_LINE);//内容的类型
				mOutputStream.writeBytes(String.format(CONTENT_LENGTH, value.length) + NEW_LINE);//字节长度

				mOutputStream.writeBytes(NEW_LINE);//提交的内容
				mOutputStream.write(value);
				mOutputStream.writeBytes(NEW_LINE);
				// With no file queued, the last parameter ends with "--" plus the boundary plus
				// "--", which closes the body; otherwise this plain boundary opens the file part.
				mOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + (i == mParamKeys.size() - 1 && mFiles.isEmpty() ? TWO_HYPHENS : "") + NEW_LINE);//标志
				mOutputStream.flush();
			}
		} catch (Exception e) {
			Log.d(ACRA.LOG_TAG,"writeParamsToOutputStream error");
			if(e instanceof IOException) throw (IOException) e;
		}
		
	}
	
	/**
	 * 计算发送文件的总字节
	 */
	private int getLengthForFiles(){
		int length = 0;
		String temp = "";
		for (int i = 0; i < mFiles.size(); i++) {
			temp = "";
			// Matches writeFilesToOutputStream field by field: the file part has no leading
			// boundary line because the last parameter already wrote it.
			temp += String.format(CONTENT_DISPOSITION_FILE, mFileKeys.get(i), mFiles.get(i).getName()) + NEW_LINE;
			temp += CONTENT_TYPE_FILE + NEW_LINE;
			temp += CONTENT_ENCODING_FILE + NEW_LINE;
			temp += NEW_LINE;
			// The file part writes the closing "--boundary--" delimiter.
			temp += TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + NEW_LINE;
			// Counts the line break written after the file bytes and before the closing delimiter.
			temp += NEW_LINE;
			length += temp.length();
			// For a 1000-byte dump, this adds 1000 to the length of the framing strings.
			length += mFiles.get(i).length();
		}
		return length;
	}

	/**
	 * 写入文件到流
	 * @throws IOException 
	 */
	private void writeFilesToOutputStream() throws IOException {
		
		int totalLength = getLengthSumOfAllFiles();
		int totalLengthUploaded = 0;
		//上传文件
		for (int i = 0; i < mFiles.size(); i++) {
			int currentLengthUploaded = 0;
			byte[] buffer = new byte[100];
			FileInputStream fileInputStream = new FileInputStream(mFiles.get(i));
			 
			mOutputStream.writeBytes(String.format(CONTENT_DISPOSITION_FILE,
							                       mFileKeys.get(i),
							                       mFiles.get(i).getName()) + NEW_LINE);
			mOutputStream.writeBytes(CONTENT_TYPE_FILE + NEW_LINE);
			mOutputStream.writeBytes(CONTENT_ENCODING_FILE + NEW_LINE);
			mOutputStream.writeBytes(NEW_LINE);
			mOutputStream.flush();
			
			// Copies the file in 100-byte chunks until the count read reaches the file's size,
			// flushing each chunk to the connection.
			while(currentLengthUploaded < mFiles.get(i).length()){
				int bytesRead = fileInputStream.read(buffer, 0, buffer.length);
				mOutputStream.write(buffer, 0, bytesRead);
				mOutputStream.flush();
				currentLengthUploaded += bytesRead;
				totalLengthUploaded += bytesRead;
				
				//上传进度
				if(mListener != null){
					// Progress is computed against the current file's length; with one file
					// allowed, 50 of 200 bytes gives 25.
					mListener.onRequestProgress(calculateProgress(totalLengthUploaded, (int) mFiles.get(i).length()));
				}
			}
			 
			mOutputStream.writeBytes(NEW_LINE);
			mOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + NEW_LINE);
			Log.d(ACRA.LOG_TAG,"fileInputStream send file data!!");
			mOutputStream.flush();
			fileInputStream.close();
		}
	}
	
	/**
	 * 计算百分比
	 * @param totalLengthUploaded 已上传文件长度
	 * @param totleLength 当前文件长度
	 * @return 上传进度百分比
	 */
	private int calculateProgress(int totalLengthUploaded, int totleLength){
		// Float division avoids integer truncation before scaling; a zero-length file never
		// reaches this call because the copy loop does not run.
		return (int) (((float)totalLengthUploaded / totleLength) * 100);
	}
	
	private int getLengthSumOfAllFiles(){
		int totalLength = 0;
		for (int i = 0; i < mFiles.size(); i++) {
			totalLength += mFiles.get(i).length();
		}
		return totalLength;
	}

	/**
	 * 读取返回数据
	 * 
	 * @throws IOException 
	 */
	private String readInputStream() throws IOException {
		// Reads the response in chunks of up to 100000 bytes until end of stream, decoding each
		// chunk with the platform default charset and appending it.
		byte[] temp = new byte[100000];
		int length = 0;
		String str = "";
        while ((length = mInputStream.read(temp)) != -1) {
        	str += new String(temp, 0, length);
        }
        return str;
	}

}
