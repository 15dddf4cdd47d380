/*
 * Downloads a TensorFlow Lite hand model, memory-maps it from app storage and keeps the resulting
 * interpreter in a shared static field. It also turns bitmaps into normalized float input buffers.
 * initHandModelInterpreter drives the flow: on API levels above 24 it starts a download task and,
 * once that succeeds, maps the file and builds the interpreter. Callers must treat
 * handModelInterpreter as null until that continuation has run, and on API 24 or below it stays
 * null.
 */
package com.belbera.astroguru.ml;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.http.HttpTasksExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

public class ModelLoader {
    public static  Interpreter clarityModelInterpreter;
    /**
     * This field is written from the download continuation and replaced on each successful init.
     */
    public static  Interpreter handModelInterpreter;
    public static final String HAND_MODEL_FILE="handModel.tflite";
    /**
     * Maps the whole file read-only from the app's files directory. The name argument is not read;
     * HAND_MODEL_FILE is always used. Returns null on API 24 or below, or after reporting an
     * exception or error.
     */
    private static MappedByteBuffer mapHandModelFile(final Context context, String name) throws IOException
    {

        if (Build.VERSION.SDK_INT > 24)
        {
            try {
                File f = new File(context.getFilesDir(), HAND_MODEL_FILE);
                FileInputStream inputStream = new FileInputStream(f);
                FileChannel fileChannel = inputStream.getChannel();

                // Offset 0 with the file's full length maps the entire file.
                long startOffset = 0;
                long declaredLength = f.length();
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            }catch (Exception e)
            {
                ExceptionHandler.handleException(e,context);
                e.printStackTrace();
                return null;
            }catch (Error e)
            {
                ExceptionHandler.handleError(e,context);
                return null;
            }


        }
        return null;
    }
    // Writes each pixel's RGB channels as floats normalized to [-1, 1)
    public static ByteBuffer convertBitmapToByteBuffer(Bitmap bitmap,int width, int height)
    {
        // Each pixel takes three floats (RGB) of 4 bytes. For example, a 224x224 input needs
        // 4*224*224*3 = 602,112 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4* width * height * 3);
        buffer.order(ByteOrder.nativeOrder());

        int[] pixels = new int[width * height];
        // The stride is the bitmap's own width. The array holds only width*height entries, so a
        // larger bitmap makes getPixels throw.
        bitmap.getPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());

        int pixel = 0;
        // Pixels are read in array order, so the loop nesting only fixes the count (width*height),
        // not which pixel goes where.
        for (int i=0; i< width; ++i)

        {
            for (int j=0; j< height ; ++j)
            {
                final int val = pixels[pixel++];
                // A channel of 255 gives (255-128)/128 = 0.9921875 and 0 gives -1.0. Alpha is
                // dropped.
                buffer.putFloat((((val >> 16 )& 0xFF)-128.0f)/128.0f);
                buffer.putFloat((((val >> 8 )& 0xFF)-128.0f)/128.0f);
                buffer.putFloat(((val & 0xFF)-128.0f)/128.0f);

            }
        }
        return buffer;
    }

    public static void initHandModelInterpreter(final Context context,final boolean performCancel)
    {
        try {
            if (Build.VERSION.SDK_INT <= 24) {
                return;
            }
            String url = "https://models.example/handModelNew.tflite";
            Task<Boolean> downloadHandModelTask = HttpTasksExecutor.downloadHandmodel(url,context,performCancel);
            // onSuccess skips this continuation when the download faulted or was cancelled. The
            // Boolean result is not checked, so a false result still proceeds to mapping.
            downloadHandModelTask.onSuccess(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> task) throws Exception {
                    if (Build.VERSION.SDK_INT > 24)
                    {
                        try {
                            MappedByteBuffer modelFile = mapHandModelFile(context, HAND_MODEL_FILE);
                            handModelInterpreter = new Interpreter(modelFile);


                        }catch (Exception e)
                        {
                            ExceptionHandler.handleException(e,context);
                            e.printStackTrace();
                        }catch (Error e)
                        {
                            ExceptionHandler.handleError(e,context);
                        }
                    }
                    return null;
                }
            });

        }catch (Exception e)
        {
            ExceptionHandler.handleException(e,context);
            e.printStackTrace();
        }
    }


}
