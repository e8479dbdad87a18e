/*
 * Provides static logging helpers that add the caller's file name and line number to each message,
 * optionally print it to the Android log, and optionally append it to a file in the external
 * storage directory. Every v/i/w/e overload formats the text and passes it to saveLogToSD, which
 * decides by the save switches and the tag list whether to post it to LogSaveHandle; the handler
 * does the file write. The switches, file name, size limit and tag list are shared static state
 * read by all of these. getSaveAllLog and getSaveTimeLog read the file back, and clearLogFile
 * deletes the whole log directory.
 */
package com.fenletro.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 日志操作类
 *
 */
public class MLog
{
	/**
	 * 日志打印开关
	 */
	public static boolean isOpenLog = false;

	/**
	 * 日志保存开关(保存特定TAG的日志信息)
	 */
	public static boolean isSaveLog = false;

	/**
	 * 日志全部保存开关
	 */
	public static boolean isSaveAllLog = false;

	/**
	 * 默认存储文件地址
	 */
	public final static String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "MLogPrint" + File.separator;

	/**
	 * 日期转换对象
	 */
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * 存储日志文件名
	 */
	public static String fileName = null;

	/**
	 * 需要存储的日志TAG
	 */
	volatile static String[] saveLogTag = { "Request", "respose" };

	/**
	 * 日志文件大小限制，超出限制置空原文件，默认2M
	 */
	static long maxLength = 2 * 1024 * 1024;

	/**
	 * 日志格式 V
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void v(String Tag, String Info)
	{
		// All three switches are tested, so the caller location is added even when only file
		// saving is on; with every switch off the call does nothing.
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.v(Tag, Info);
			}
			// The tag is placed at the start of the saved text, so saveLogToSD's 100-character tag
			// check always sees it.
			saveLogToSD(Tag + "  " + Info);
		}
	}

	/**
	 * 日志格式 I
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void i(String Tag, String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.i(Tag, Info);
			}
			saveLogToSD(Tag + "  " + Info);
		}
	}

	/**
	 * 日志格式 W
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void w(String Tag, String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.w(Tag, Info);
			}
			saveLogToSD(Tag + "  " + Info);
		}
	}

	/**
	 * 日志格式 E
	 * 
	 * @param Tag
	 * @param Info
	 */
	public static void e(String Tag, String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.e(Tag, Info);
			}
			saveLogToSD(Tag + "  " + Info);
		}
	}

	/**
	 * 日志格式 V，使用默认TAG "MLog"
	 * 
	 * @param Info
	 */
	public static void v(String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.v("MLog", Info);
			}
			// No tag is prepended here, so the text is saved under the tag filter only if the
			// message itself contains one of the tags within its first 100 characters.
			saveLogToSD(Info);
		}
	}

	/**
	 * 日志格式 I，使用默认TAG "MLog"
	 * 
	 * @param Info
	 */
	public static void i(String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.i("MLog", Info);
			}
			saveLogToSD(Info);
		}
	}

	/**
	 * 日志格式 W，使用默认TAG "MLog"
	 * 
	 * @param Info
	 */
	public static void w(String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.w("MLog", Info);
			}
			saveLogToSD(Info);
		}
	}

	/**
	 * 日志格式 E，使用默认TAG "MLog"
	 * 
	 * @param Info
	 */
	public static void e(String Info)
	{
		if (isOpenLog || isSaveLog || isSaveAllLog)
		{
			Info = Info + GetFileLine();
			if (isOpenLog)
			{
				android.util.Log.e("MLog", Info);
			}
			saveLogToSD(Info);
		}
	}

	/**
	 * 获取调用打印信息的行
	 * 
	 * @return
	 */
	private static String GetFileLine()
	{
		// Index 0 is GetFileLine and index 1 is the v/i/w/e method, so index 2 is the code that
		// called the logger; calling this through any extra method layer would report the wrong
		// line.
		StackTraceElement StackTraceElementObj = new Throwable().getStackTrace()[2];

		return "" + ". " + StackTraceElementObj.getFileName() + ":" + StackTraceElementObj.getLineNumber();
	}

	/**
	 * 设置保存文件时的名称
	 * 
	 * @param saveFileName
	 */
	@SuppressLint("SimpleDateFormat")
	public static void setSaveFileName(String saveFileName)
	{
		if (saveFileName == null || "".equals(saveFileName))
		{
			// The default name is the string form of this class's Package followed by ".log".
			fileName = MLog.class.getPackage() + ".log";
		}
		else
		{
			fileName = saveFileName + ".log";
		}

	}

	/**
	 * 设置文件大小限制
	 * 
	 * @param length
	 */
	public static void setMaxLength(long length)
	{
		maxLength = length;
	}

	/**
	 * 保存日志操作，将消息中的日志内容追加写入日志文件
	 */
	static Handler LogSaveHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.obj != null)
			{
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED))
				{
					File path = new File(dirPath);
					if (!path.exists())
					{
						path.mkdir();
					}
					if (fileName == null || "".equals(fileName))
					{
						// Passing the empty or null name makes setSaveFileName fall back to the
						// package-based default.
						setSaveFileName(fileName);
					}
					File file = new File(dirPath + fileName);
					try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
					{
						long length = file.length();
						// With the default limit of 2 * 1024 * 1024 = 2097152 bytes, a file of
						// 2097153 bytes is emptied, and because the pointer stays at 0 the new
						// entry becomes its first line; otherwise the entry is appended at the
						// end.
						if (length > maxLength)
						{
							raf.setLength(0);
						}
						else
						{
							raf.seek(length);
						}
						// Each entry begins with the "[MLog]" marker and a 23-character timestamp,
						// which getSaveTimeLog relies on when it splits and parses the file.
						raf.write(("[MLog]" + simpleDateFormat.format(new Date()) + " " + msg.obj + "\r\n").getBytes());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}

	};

	/**
	 * @param saveTag
	 *            日志打印标注，即参数,目前仅可根据TAG来判断过滤
	 */
	public static void addSaveTag(String saveTag)
	{
		if (saveTag == null || "".equals(saveTag))
		{
			return;
		}
		// checkSaveTag matches by substring, so a tag is added only if no existing tag occurs
		// inside it: with "Request" present, adding "RequestBody" gives a count of 1 and nothing
		// is added.
		int count = checkSaveTag(saveTag);
		if (count <= 0)
		{
			String[] logTag = new String[saveLogTag.length + 1];
			for (int i = 0; i < saveLogTag.length; i++)
			{
				logTag[i] = saveLogTag[i];
			}
			logTag[logTag.length - 1] = saveTag;
			saveLogTag = logTag;
		}
	}

	/**
	 * @param saveTag
	 *            日志打印标注，即参数,目前仅可根据TAG来判断过滤
	 */
	public static void removeSaveTag(String saveTag)
	{
		if (saveTag == null || "".equals(saveTag))
		{
			return;
		}
		int count = checkSaveTag(saveTag);
		if (count > 0)
		{
			// 新数组大小按完全相同的TAG个数计算
			int matches = 0;
			for (int i = 0; i < saveLogTag.length; i++)
			{
				if (saveLogTag[i].equals(saveTag))
				{
					matches++;
				}
			}
			// Matching here uses equals, so only exact copies of the tag are removed.
			String[] logTag = new String[saveLogTag.length - matches];
			int k = 0;
			for (int i = 0; i < saveLogTag.length; i++)
			{
				if (saveLogTag[i].equals(saveTag))
				{
					k++;
				}
				else
				{

					// k counts the entries skipped so far, which shifts each kept entry left; for
					// {"Request","respose","A"} removing "respose" puts "A" at index 2 - 1 = 1.
					logTag[i - k] = saveLogTag[i];
				}
			}
			saveLogTag = logTag;
		}
	}

	/**
	 * 统计TAG出现次数
	 * 
	 * @param logStr
	 *            日志内容字符串
	 * @return 返回saveLogTag列表中tag标识在该log中出现的次数
	 */
	private static int checkSaveTag(String logStr)
	{
		int count = 0;
		if (logStr == null)
		{
			return count;
		}
		if (saveLogTag == null)
		{
			return count;
		}
		// Counts how many tags appear as substrings of logStr, so "Request  x" with the default
		// list gives 1.
		for (int i = 0; i < saveLogTag.length; i++)
		{
			if (logStr.contains(saveLogTag[i]))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * 保存日志操作，初始化log内容，查看是否满足存储要求
	 * 
	 * @param logStr
	 *            日志内容字符串
	 */
	private static void saveLogToSD(String logStr)
	{
		if (logStr == null)
		{
			return;
		}
		int index = 0;
		// 判断是否全位保存，如果开启全保存，则不进行下面判断是否要保存，直接保存
		if (!isSaveAllLog)
		{
			String checkStr = logStr;
			// Only the first 100 characters are searched, so a tag appearing further into a long
			// message does not cause it to be saved.
			if (checkStr.length() > 100)
			{
				checkStr = checkStr.substring(0, 100);
			}
			index = checkSaveTag(checkStr);
		}
		if (index > 0 || isSaveAllLog)
		{
			Message message = Message.obtain();
			message.obj = logStr;
			// The write is posted to the handler rather than done here, so the logging caller does
			// not touch the file itself.
			LogSaveHandle.sendMessage(message);
		}

	}

	/**
	 * 获取全部日志保存内容
	 * 
	 * @return String 日志
	 */
	public static String getSaveAllLog()
	{
		String getLog = null;
		if (fileName == null || "".equals(fileName))
		{
			return getLog;
		}
		getLog = "";
		String encoding = "UTF-8";
		File file = new File(dirPath + fileName);
		if (file.isFile() && file.exists())
		{ // 判断文件是否存在
			try (InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding))// 考虑到编码格式
			{
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTXT = null;
				// readLine removes the line breaks, so all entries are joined into one string with
				// no separators.
				while ((lineTXT = bufferedReader.readLine()) != null)
				{
					getLog += lineTXT.toString();
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return getLog;
	}

	/**
	 * 获取指定时间段的日志
	 * 
	 * @param endTime
	 *            截至时间
	 * @param duration
	 *            时长
	 * @return String 日志
	 */
	public static String getSaveTimeLog(long endTime, long duration)
	{
		String getLog = null;
		// Returns null only when no file name is set; any other time, including when the file is
		// missing, the result is a string that may be empty.
		if ((fileName == null || "".equals(fileName)) && endTime >= 0 && duration >= 0)
		{
			return getLog;
		}
		getLog = "";
		String encoding = "UTF-8";
		File file = new File(dirPath + fileName);
		if (file.isFile() && file.exists())
		{ // 判断文件是否存在
			try (InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding))// 考虑到编码格式
			{
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTXT = null;
				while ((lineTXT = bufferedReader.readLine()) != null)
				{
					getLog += lineTXT.toString();
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (getLog != null && getLog.length() > 0)
		{
			Long startTime = endTime - duration;
			// Splitting on the marker leaves an empty first piece before the first "[MLog]", which
			// is why the loop starts at 1.
			String[] log = getLog.split("\\[MLog\\]");
			getLog = "";
			for (int i = 1; i < log.length; i++)
			{
				// 23 is the length of the "yyyy-MM-dd HH:mm:ss.SSS" pattern: 10 for the date, 1
				// space and 12 for the time with milliseconds.
				int index = 23;
				Long saveTime = unFormatTime(simpleDateFormat, log[i].substring(0, index));
				if (saveTime >= startTime && saveTime <= endTime)
				{
					getLog += log[i] + "\r\n";
				}
			}
		}
		return getLog;
	}

	/**
	 * 日期转换成时间戳
	 * 
	 * @param sDateFormat
	 * @param time
	 *            时间字符串
	 * @return
	 */
	public static Long unFormatTime(SimpleDateFormat sDateFormat, String time)
	{
		// A parse failure or a null argument leaves the result at 0, so a line with an unreadable
		// timestamp counts as time 0 when filtered.
		Long epoch = (long) 0;
		if (sDateFormat == null)
		{
			return epoch;
		}
		if (time == null)
		{
			return epoch;
		}
		try
		{
			epoch = sDateFormat.parse(time).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return epoch;
	}

	/**
	 * 清空日志文件内容
	 */
	public static void clearLogFile()
	{
		// The whole log directory is removed, not just the current file; the handler creates it
		// again on the next write.
		File file = new File(dirPath);
		if (file.exists())
		{
			delete(file);
		}
	}

	/**
	 * 删除file
	 * 
	 * @param file
	 */
	public static void delete(File file)
	{
		if (file.isFile())
		{
			file.delete();
		}
		else if (file.isDirectory())
		{
			File[] childFiles = file.listFiles();
			// 如果目录为空，直接删除
			if (childFiles == null || childFiles.length == 0)
			{
				file.delete();
				return;
			}
			else
			{
				// 删除子文件
				for (int i = 0; i < childFiles.length; i++)
				{
					// Children are removed first because File.delete does not remove a directory
					// that still has entries.
					delete(childFiles[i]);
				}
				file.delete();
			}
		}
	}

	/**
	 * 获取日志存储文件路径
	 * 
	 * @return
	 */
	public static String getFilePath()
	{

		// If no file name has been set yet, the string "null" is used in place of the name.
		return dirPath + fileName;
	}

}
