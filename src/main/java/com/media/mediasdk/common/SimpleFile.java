/*
 * Writes a byte stream to a file under external storage, and offers static helpers for file names,
 * whole-file reads and size formatting. Instance use is init, then any number of WriteData calls,
 * then close. init may be called again to switch files, since it closes the previous stream first.
 * Write and close failures are printed, not thrown.
 */
package com.media.mediasdk.common;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleFile
{
	//variable-------------------------------------------------------------------
	private FileOutputStream _outputStream = null;
	/**
	 * Stays null when external storage is missing, in which case init opens nothing.
	 */
	private String _sdPath = null;
	private String _filePath = null;

	public SimpleFile()
	{
		File sdFile = Environment.getExternalStorageDirectory();
		if (sdFile != null)
		{
			if (sdFile.exists())
			{
				_sdPath = sdFile.getAbsolutePath();
			}

			sdFile = null;
		}
	}

	//IFile----------------------------------------------------------------------
	static public String GetFilePath(String fileName)
	{
		String sdPath = null;
		String filePath = null;
		File sdFile = Environment.getExternalStorageDirectory();
		if (sdFile != null)
		{
			if (sdFile.exists())
			{
				sdPath = sdFile.getAbsolutePath();
			}
			sdFile = null;
		}

		// A name without a leading slash gets one, so "a/b.mp4" becomes the storage root followed
		// by "/a/b.mp4".
		if (!fileName.startsWith("/"))
		{
			fileName = "/" + fileName;
		}

		filePath = sdPath + fileName;
		File file = new File(filePath);
		// An existing file is deleted, so the returned path names no file yet. Otherwise the
		// missing parent folders are created.
		if (file.exists())
		{
			file.delete();
		}
		else
		{
			String path = file.getParent();
			file = new File(path);
			if (!file.exists())
			{
				file.mkdirs();
			}
			path = null;
		}
		file = null;

		return filePath;
	}
	public void init(String fileName)
	{
		// Closes any stream from an earlier init before the fields are cleared.
		close();
		_filePath = null;
		_outputStream = null;
		if (_sdPath != null && fileName != null)
		{
			if (!fileName.startsWith("/"))
			{
				fileName = "/" + fileName;
			}
			_filePath = _sdPath + fileName;
			File file = new File(_filePath);
			if (file.exists())
			{
				file.delete();
			}
			else
			{
				String path = file.getParent();
				file = new File(path);
				if (!file.exists())
				{
					file.mkdirs();
				}

				path = null;
				// file was switched to the parent folder above, so it is pointed back at the
				// target path before the stream is opened.
				file = new File(_filePath);
			}
			
			try
			{
				// Opening creates a new empty file; if that fails, _outputStream stays null and
				// WriteData then does nothing.
				_outputStream = new FileOutputStream(file);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				file = null;
				_outputStream = null;
			}
		}
	}
	public void WriteData(byte[] buffer, int off, int len)
	{
		try
		{
			// Writes len bytes from buffer starting at off; with no open stream the call is
			// ignored.
			if (_outputStream != null) { _outputStream.write(buffer, off, len); }
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	public void close()
	{
		if (_outputStream != null)
		{
			try
			{
				// Flushes and then closes; the field is set to null only when both calls succeed.
				_outputStream.flush();
				_outputStream.close();
				_outputStream = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	//public method-----------------------------------------------------------
	/**
	 * 获取文件扩展名
	 * @param filename
	 * @return
	 */
	public static String getExtensionName(String filename) { 
	    if ((filename != null) && (filename.length() > 0)) { 
	        // Takes the text after the last dot, so "clip.mp4" gives "mp4". With no dot, or a
	        // trailing dot as in "clip.", the whole name is returned.
	        int dot = filename.lastIndexOf('.'); 
	        if ((dot >-1) && (dot < (filename.length() - 1))) { 
	            return filename.substring(dot + 1); 
	        } 
	    } 
	    return filename; 
	}
	/**
	 * 获取不带扩展名和路径的文件名
	 * @param filename
	 * @return
	 */
	public static String getFileNameNoExNoPath(String filename) { 
	    String ret = null;

	    if ((filename != null) && (filename.length() > 0)) { 
	        int start = 0;
		    int end = filename.length() - 1;

	        // start moves past the last separator and end to the last dot, so "/a/b/song.mp3"
	        // gives "song".
	        int dot = filename.lastIndexOf(File.separator);
	        if (dot != -1) {
	            start = dot + 1;
        	}

	        dot = filename.lastIndexOf('.');
	        if (dot != -1) {
	            end = dot;
	        }

	        // Needs a dot that comes after the folder part and is not at index 0. So "song",
	        // ".cfg" and "/a.b/song" all give null.
	        if (start >= 0 && end > 0 && dot > start) {
		        ret = filename.substring(start, end); 
		    }
	    }
	    return ret;
	}
	/**
	 * 获取不带扩展名的文件名
	 * @param filename
	 * @return
	 */
	public static String getFileNameNoEx(String filename) { 
	    if ((filename != null) && (filename.length() > 0)) { 
	        int dot = filename.lastIndexOf('.'); 
	        // Cuts at the last dot, so "a.b.mp4" gives "a.b"; a name without a dot is returned
	        // unchanged.
	        if ((dot >-1) && (dot < (filename.length()))) { 
	            return filename.substring(0, dot); 
	        } 
	    } 
	    return filename; 
	}
	/**
	 * 读取指定文件的全部内容，失败时返回null
	 */
	public static byte[] readStream(String file) {
		FileInputStream inStream = null;
		ByteArrayOutputStream outStream = null;
		byte[] buffer = new byte[1024];
	
		int len = -1;
	
		byte[] data = null;
	
		try {
			inStream = new FileInputStream(file);
			outStream = new ByteArrayOutputStream();
			// Reads the file into memory in 1024-byte chunks until end of file. Any IOException,
			// including a missing file, leaves data null.
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			data = outStream.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
			}
		}
		return data;
	}
	/**
	 * 文件大小单位，格式化时保留一位小数
	 */
	private static final double KB = 1024.0;
	private static final double MB = 1024.0 * KB;
	private static final double GB = 1024.0 * MB;
	public static String showFileSize(long size) {
		String fileSize;
		// Units are powers of 1024, shown with one decimal in the default locale: 1023 gives
		// "1023B" and 1536 gives "1.5KB".
		if ((double) size < KB) {
			fileSize = size + "B";
		} else if ((double) size < MB) {
			fileSize = String.format("%.1f", (double) size / KB)
					+ "KB";
		} else if ((double) size < GB) {
			fileSize = String.format("%.1f", (double) size / MB)
					+ "MB";
		} else {
			fileSize = String.format("%.1f", (double) size / GB)
					+ "GB";
		}
		return fileSize;
	}
}
