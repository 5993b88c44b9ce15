/*
 * Converts an audio file to MP3 with the libmp3lame encoder by running an FFmpeg command
 * synchronously, then logs the return code.
 */
package com.daldetec.systemlibrary.utils;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.daldetec.basepluginlibrary.utils.LogUtils;

public class AudioConverterUtils {

    public static String changeToMp3(String sourcePath, String targetPath){
        //-i 源文件路径  -f 指定输出格式mp3  -acodec 编码格式
        int result = FFmpeg.execute(new String[]{"-i",sourcePath,"-f","mp3","-acodec","libmp3lame",targetPath});

        LogUtils.d("录音格式转化结果\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026"+result);
        // A return code of 0 means FFmpeg succeeded, so the caller gets targetPath; any other code
        // yields an empty string rather than null, so callers should test for "".
        if(result == 0){
            return targetPath;
        }else{
            return "";
        }
    }

}
