/*
 * Abstract request payload that reports its media type and length and streams itself into a sink.
 * Two static factories build bodies from a byte array or from a file.
 */
package okhttp3;

import java.io.File;
import java.io.IOException;

import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * RequestBody数据类
 *      可通过byte数组或file文件创建
 */
public abstract class RequestBody {
  /** 返回数据类型*/
  public abstract MediaType contentType();
  /** 返回待传输的字节数*/
  public abstract long contentLength();
  /** 将对应数据写入sink*/
  public abstract void writeTo(BufferedSink sink) throws IOException;
  /** 通过byte数组创建RequestBody*/
  public static RequestBody create(final MediaType contentType, final byte[] content) {
    /** 通过checkOffsetAndCount对offset,content.length,byteCount进行范围检查，内容长度为content.length*/
    int length = content.length;
    Util.checkOffsetAndCount(content.length, 0, length);
    return new z(contentType, length, content, 0);
  }
  /** 通过file文件创建RequestBody*/
  public static RequestBody create(final MediaType contentType, final File file) {
  /** 内部new出的匿名内部类*/
    return new RequestBody() {
      @Override public MediaType contentType() {
        return contentType;
      }
      @Override public long contentLength() {
        // The length is read from the file on every call, so it is the size at that moment and 0
        // for a missing file.
        return file.length();
      }
      @Override public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          // A new source is opened on each call and closed in finally even when writeAll fails, so
          // the body can be written more than once.
          source = Okio.source(file);
          sink.writeAll(source);
        } finally {
          Util.closeQuietly(source);
        }
      }
    };
  }


}
