/*
 * Records uncaught exceptions in a text file under the app's external files directory. getInstance
 * returns the single eagerly created handler; initConfig must run first, because it stores the
 * context, creates the 002 folder and error.txt, and installs this object as the default handler
 * while remembering the previous one. When a thread dies, uncaughtException appends app version,
 * device data, the throwable and its stack frames to that file, calls upLoadException, and then
 * hands the throwable to the previous handler, which ends the process as usual.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 使用单例模式
 * 未捕获异常处理类，通过initConfig注册为默认的未捕获异常处理器，
 * 当程序发生未捕获异常时，将错误信息保存到本地文件中。
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static ExceptionHandler handler = new ExceptionHandler();
    private Context context;
    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    //存储异常信息的文件夹
    private File saveSpacePath;
    //存储异常信息的文件
    private File localErrorSave;
    private StringBuilder sb = new StringBuilder();

    private ExceptionHandler() {
    }


    public static ExceptionHandler getInstance() {
        return handler;
    }

    public void initConfig(Context context) {
        this.context = context;
        //必须先拿到app储存空间根目录文件夹
        saveSpacePath = new File(context.getExternalFilesDir(null), "002");
        // The file is opened in append mode on each crash, so reports from earlier runs stay in
        // it.
        localErrorSave = new File(saveSpacePath, "error" + ".txt");

        if (!saveSpacePath.exists()) {
            saveSpacePath.mkdirs();
        }

        if (!localErrorSave.exists()) {
            try {
                // A creation failure is only printed; the FileWriter later creates the file itself
                // if the folder exists.
                localErrorSave.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The previous handler is read before replacing it, since after
        // setDefaultUncaughtExceptionHandler(this) the getter would return this object; a second
        // initConfig keeps the one it found first.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    /**
     * 捕获到异常信息后，记录到本地
     */
    private void writeErrorToLocal(Thread t, Throwable e) {
        BufferedWriter bufferedWriter = null;
        try {
            //1、创建BufferedWriter对象
            bufferedWriter = new BufferedWriter(new FileWriter(
                    localErrorSave, true));
            // 2、创建PackageManager对象
            PackageManager packageManager = context.getPackageManager();
            // Each report starts from an empty builder, so earlier reports are not written again.
            sb.setLength(0);
            sb.append("\n----------------------------------------------------------------------------------------\n");
            // 3、调用其getPackageInfo()方法获取PackageInfo对象
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // 4、获取当前时间，格式为：yyyy-MM-dd-HH-mm-ss
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String time = sdf.format(new Date(System.currentTimeMillis()));
            // 5、输出时间
            sb.append(time + "<---->" + "包名::" + packageInfo.packageName + "<---->" + "版本名::" + packageInfo.versionName + "<---->" + "版本号::" + packageInfo.versionCode + "\n");
            // 6、输出机器相关信息
            sb.append("手机制造商::" + android.os.Build.MANUFACTURER + "\n");
            sb.append("手机型号::" + Build.MODEL + "\n");
            sb.append("CPU架构::" + Build.CPU_ABI + "\n");
            // 7、输出异常及堆栈信息
            sb.append(e.toString() + "\n");
            StackTraceElement[] stackElement = e.getStackTrace();
            for (StackTraceElement ele : stackElement) {
                // Each frame goes on its own line, prefixed with a tab and at, like a printed Java
                // stack trace; the cause chain is not written.
                sb.append("\n\tat " + ele);
            }
            sb.append("\n");
            Throwable[] suppressedThrowables = e.getSuppressed();
            for (Throwable suppress : suppressedThrowables) {
                // Suppressed throwables contribute only their message, with no separator between
                // them.
                sb.append("\tat " + suppress.getMessage());
            }
            // 8、输出
            bufferedWriter.write(sb.toString());
            bufferedWriter.close();

        } catch (IOException | PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

    }

    private void upLoadException(Thread t) {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Writing comes before upLoadException, so the local record is made regardless of what the
        // upload step does. The previous handler then gets the original throwable, whether or not
        // the write succeeded.
        writeErrorToLocal(t, e);
        upLoadException(t);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

}
