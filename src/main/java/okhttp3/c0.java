/*
 * Response body that returns the media type, length and buffered source handed to its constructor
 * unchanged, without reading or closing anything itself.
 */
package okhttp3;

import okio.BufferedSource;

/**
 * ResponseBody的实现类，保存数据类型、数据长度和source
 */
class c0 extends ResponseBody {
  final MediaType contentType;
  final long contentLength;
  final BufferedSource source;

  c0(MediaType contentType, long contentLength, BufferedSource source) {
    this.contentType = contentType;
    this.contentLength = contentLength;
    this.source = source;
  }
  /** 获取响应体中数据总长度*/
  @Override public long contentLength() {
    return contentLength;
  }
  /** 获取数据类型*/
  @Override public MediaType contentType() {
    return contentType;
  }
  /** 返回响应数据的source*/
  @Override public BufferedSource source() {
    return source;
  }
}
