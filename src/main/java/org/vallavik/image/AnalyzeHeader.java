/*
 * Holds an image header as three blocks of fixed-layout fields (a header key, image dimensions and
 * a data history) and converts each block to and from bytes. Accessors read and write the block
 * fields in place, and setType keeps the type code and the bits-per-voxel value in step. Each
 * get...Bytes method fills a new array of the block's sizeOf length field by field with a running
 * offset. Each set...Bytes method reads the same fields back in the same order, so both sides must
 * change together when the layout changes. getBytes joins the three blocks in key, dimension,
 * history order.
 */
package org.vallavik.image;

import java.io.PrintStream;

import org.vallavik.util.ByteConverter;

public class AnalyzeHeader extends ImageHeader {

  /**
   * Type codes that setType accepts; each maps to a fixed bit count there, for example DT_SHORT 4
   * gives 16 bits.
   */
  public static short DT_BYTE = 2;
  public static short DT_SHORT = 4;
  public static short DT_INT = 8;
  public static short DT_FLOAT = 16;
  public static short DT_DOUBLE = 64;
  /**
   * These three objects are the live state that every accessor and every byte reader writes into;
   * each block is serialized on its own.
   */
  header_key hk = new header_key();
  image_dimension dime = new image_dimension();
  data_history dh = new data_history();


  public AnalyzeHeader() {
  }

  /**
   * Returns the stored array itself, so a caller that changes an element changes the header.
   */
  public float[] getVoxelSizes() {
    return (dime.pixdim);
  }

  public void setVoxelSizes(float[] pixdim) {
    // Copies only as many entries as both arrays hold: a three-element input overwrites the first
    // three voxel sizes and leaves the rest as they were, and longer input is cut off.
    for(int i=0;i<pixdim.length && i<dime.pixdim.length;i++)
      dime.pixdim[i]=pixdim[i];
  }
 /**
  * As with voxel sizes, the returned array is the live dimension array, not a copy.
  */
 public short[] getDimensions() {
    return (dime.dim);
  }

  public void setDimensions(short[] dim) {
    for(int i=0;i<dim.length && i<dime.dim.length;i++)
      dime.dim[i]=dim[i];
  }

  /**
   * These calibration bounds are only stored and serialized here; nothing in this class derives
   * them from voxel data.
   */
  public float getMax() {
    return (dime.cal_max);
  }

  public float getMin() {
    return (dime.cal_min);
  }

  public void setMax(float f) {
    dime.cal_max = f;
  }

  public void setMin(float f) {
    dime.cal_min = f;
  }

  public short getBits() {
    return (dime.bitpix);
  }

  /**
   * Returns the stored code; after setType with an unknown code this is 0.
   */
  public short getType() {
    return (dime.datatype);
  }

  public void setType(short s) {
    // Sets type and bit count together so they cannot disagree; any code not listed, such as 3,
    // sets both to 0 rather than keeping the old values.
    switch(s) {
      // Binary (1 bit per pixel)
      case 1:
        dime.datatype = 1;
        dime.bitpix = 1;
        break;
      case 2: // Unsigned char.
        dime.datatype = 2;
        dime.bitpix = 8;
        break;
      case 4: // Signed short.
        dime.datatype = 4;
        dime.bitpix = 16;
        break;
      case 8: // Signed 4 byte integer
        dime.datatype = 8;
        dime.bitpix = 32;
        break;
      case 16: // Single precision (4 byte) float.
        dime.datatype = 16;
        dime.bitpix = 32;
        break;
      case 32: // Complex, 2 float numbers (real, imag).
        dime.datatype = 32;
        dime.bitpix = 64;
        break;
      case 64: // Double precision (8 byte) double.
        dime.datatype = 64;
        dime.bitpix = 64;
        break;
      // RGB takes 3 bytes per voxel; 255 uses a bit count equal to the type code.
      case 128:
        dime.datatype = 128;
        dime.bitpix = 24;
        break;
      case 255:
        dime.datatype = 255;
        dime.bitpix = 255;
        break;
      default: // unknown --> 0
        dime.datatype = 0;
        dime.bitpix = 0;
    }
  }

  // DEBUG
  public void out(PrintStream out) {
    // Prints every field of the three blocks, one per line; byte arrays go through the toString
    // helpers, and originator and hist_un0 go through toString2.
    out.println("sizeof_hdr=" + hk.sizeof_hdr);
    out.println("data_type=" + toString(hk.data_type));
    out.println("db_name=" + toString(hk.db_name));
    out.println("extents=" + hk.extents);
    out.println("session_error=" + hk.session_error);
    out.println("regular=" + (char) hk.regular);
    // 0x30 is the ASCII digit zero, so that value is shown as the quoted character instead of the
    // number 48.
    if(hk.hkey_un0 == 0x30)
      out.println("hkey_un0='" + '0' + "'");
    else
      out.println("hkey_un0=" + hk.hkey_un0);

    out.println("dim=[ " + toString(dime.dim) + "]");
    out.println("vox_units=" + toString(dime.vox_units));
    out.println("cal_units=" + toString(dime.cal_units));
    out.println("unused1=" + dime.unused1);
    out.println("datatype=" + dime.datatype);
    out.println("bitpix=" + dime.bitpix);
    out.println("dim_un0=" + dime.dim_un0);
    out.println("pixdim=[ " + toString(dime.pixdim) + "]");
    out.println("vox_offset=" + dime.vox_offset);
    out.println("funused1=" + dime.funused1);
    out.println("funused2=" + dime.funused2);
    out.println("funused3=" + dime.funused3);
    out.println("cal_max=" + dime.cal_max);
    out.println("cal_min=" + dime.cal_min);
    out.println("compressed=" + dime.compressed);
    out.println("verified=" + dime.verified);
    out.println("glmax=" + dime.glmax);
    out.println("glmin=" + dime.glmin);

    out.println("descrip=" + toString(dh.descrip));
    out.println("aux_file=" + toString(dh.aux_file));
    out.println("orient=" + dh.orient);
    out.println("originator=[ " + toString2(dh.originator) + "]");
    out.println("generated=" + toString(dh.generated));
    out.println("scannum=" + toString(dh.scannum));
    out.println("patient_id=" + toString(dh.patient_id));
    out.println("exp_date=" + toString(dh.exp_date));
    out.println("exp_time=" + toString(dh.exp_time));
    out.println("hist_un0=[ " + toString2(dh.hist_un0) + "]");
    out.println("views=" + dh.views);
    out.println("vols_added=" + dh.vols_added);
    out.println("start_field=" + dh.start_field);
    out.println("field_skip=" + dh.field_skip);
    out.println("omax=" + dh.omax);
    out.println("omin=" + dh.omin);
    out.println("smax=" + dh.smax);
    out.println("smin=" + dh.smin);
  }

  public String getDescription() {
    String val="";
    byte[] bArr = dh.descrip;
    int n = bArr.length;
    // Stops at the first zero byte, so the bytes 'a','b',0,'c' give "ab"; with no zero, every byte
    // of the field is used. Each byte is cast straight to a char, one char per byte.
    for(int i=0;i<n;i++) {
    		byte b = bArr[i];
    		if(b == 0)break;
    		val+=(char)b;
   	}
      return(val);
  }

  public void setDescription(String val) {
    fromString(dh.descrip,val);
  }

  public byte[] getHeaderKeyBytes() {
    return(getHeaderKeyBytes(hk));
  }

  public byte[] getHeaderKeyBytes(header_key hk) {

    // The array length comes from sizeOf while the offset is advanced by the field writes; the
    // check below prints a message when they disagree but still returns the array.
    byte[] b = new byte[hk.sizeOf];
    int offset = 0;

    // Each add helper writes one value at offset and returns the offset just past it, so the order
    // of these calls is the byte layout.
    offset = addInt(b,offset,hk.sizeof_hdr);
    offset = addByteArr(b,offset,hk.data_type);
    offset = addByteArr(b,offset,hk.db_name);
    offset = addInt(b,offset,hk.extents);
    offset = addShort(b,offset,hk.session_error);
    b[offset++]=hk.regular;
    b[offset++]=hk.hkey_un0;
    if(offset!=hk.sizeOf)
      System.out.println("uh-oh");
    return(b);

  }

  public void setHeaderKeyBytes(byte[] b) {

    // Input shorter than the block is refused with a message and no field is changed; longer input
    // is accepted and bytes past the block are ignored.
    if(b.length<hk.sizeOf) {
      System.out.println("setHeaderKeyBytes: wrong #bytes");
      return;
    }

    int offset = 0;
    hk.sizeof_hdr = ByteConverter.getInt(b,offset);
    offset+=4;
    // The fixed counts here (4+10+18+4+2+1+1 = 40 bytes) must match the lengths the writer uses
    // for the same fields.
    for(int i=0;i<10;i++)
      hk.data_type[i]=b[offset++];
    for(int i=0;i<18;i++)
      hk.db_name[i]=b[offset++];
    hk.extents = ByteConverter.getInt(b,offset);
    offset+=4;
    hk.session_error = ByteConverter.getShort(b,offset);
    offset+=2;
    hk.regular=b[offset++];
    hk.hkey_un0=b[offset++];
    if(offset!=hk.sizeOf)
      System.out.println("setHeaderKeyBytes: uh-oh");
  }

  public byte[] getImageDimensionBytes() {
    return(getImageDimensionBytes(dime));
  }

  public byte[] getImageDimensionBytes(image_dimension dime) {

    byte[] b = new byte[dime.sizeOf];
    int offset = 0;

    // The field order here must mirror setImageDimensionBytes exactly, since neither side stores
    // field names or tags.
    offset = addShortArr(b,offset,dime.dim);
    offset = addByteArr(b,offset,dime.vox_units);
    offset = addByteArr(b,offset,dime.cal_units);
    offset = addShort(b,offset,dime.unused1);
    offset = addShort(b,offset,dime.datatype);
    offset = addShort(b,offset,dime.bitpix);
    offset = addShort(b,offset,dime.dim_un0);
    offset = addFloatArr(b,offset,dime.pixdim);
    offset = addFloat(b,offset,dime.vox_offset);
    offset = addFloat(b,offset,dime.funused1);
    offset = addFloat(b,offset,dime.funused2);
    offset = addFloat(b,offset,dime.funused3);
    offset = addFloat(b,offset,dime.cal_max);
    offset = addFloat(b,offset,dime.cal_min);
    offset = addInt(b,offset,dime.compressed);
    offset = addInt(b,offset,dime.verified);
    offset = addInt(b,offset,dime.glmax);
    offset = addInt(b,offset,dime.glmin);

    if(offset!=dime.sizeOf)
      System.out.println("uh-oh");
    return(b);
  }

  public void setImageDimensionBytes(byte[] b) {

    if(b.length<dime.sizeOf) {
      System.out.println("setImageDimensionBytes: wrong #bytes");
      return;
    }

    int offset = 0;
    // Reads 8 dimension shorts, 4+8 unit bytes, four shorts, 8 voxel-size floats, six floats and
    // four ints: 16+12+8+32+24+16 = 108 bytes in the same order as getImageDimensionBytes.
    for(int i=0;i<8;i++) {
      dime.dim[i]=ByteConverter.getShort(b,offset);
      offset+=2;
    }
    for(int i=0;i<4;i++)
      dime.vox_units[i]=b[offset++];
    for(int i=0;i<8;i++)
      dime.cal_units[i]=b[offset++];
    dime.unused1 = ByteConverter.getShort(b,offset);
    offset+=2;
    dime.datatype = ByteConverter.getShort(b,offset);
    offset+=2;
    dime.bitpix = ByteConverter.getShort(b,offset);
    offset+=2;
    dime.dim_un0 = ByteConverter.getShort(b,offset);
    offset+=2;
    for(int i=0;i<8;i++) {
      dime.pixdim[i]=ByteConverter.getFloat(b,offset);
      offset+=4;
    }
    dime.vox_offset = ByteConverter.getFloat(b,offset);
    offset+=4;
        dime.funused1 = ByteConverter.getFloat(b,offset);
       offset+=4;
        dime.funused2 = ByteConverter.getFloat(b,offset);
        offset+=4;
        dime.funused3 = ByteConverter.getFloat(b,offset);
        offset+=4;
        dime.cal_max = ByteConverter.getFloat(b,offset);
        offset+=4;
        dime.cal_min = ByteConverter.getFloat(b,offset);
        offset+=4;
        dime.compressed = ByteConverter.getInt(b,offset);
        offset+=4;
        dime.verified = ByteConverter.getInt(b,offset);
        offset+=4;
        dime.glmax = ByteConverter.getInt(b,offset);
        offset+=4;
        dime.glmin = ByteConverter.getInt(b,offset);
        offset+=4;


    if(offset!=dime.sizeOf)
      System.out.println("setImageDimensionBytes: uh-oh");
  }


  public byte[] getDataHistoryBytes() {
    return(getDataHistoryBytes(dh));
  }

  public byte[] getDataHistoryBytes(data_history dh) {

    byte[] b = new byte[dh.sizeOf];
    int offset = 0;

    // descrip and aux_file are copied byte by byte using their own lengths, with the same effect
    // as addByteArr, before the single orient byte.
    for(int i=0;i<dh.descrip.length;i++)
      b[offset++]=dh.descrip[i];
    for(int i=0;i<dh.aux_file.length;i++)
      b[offset++]=dh.aux_file[i];
    b[offset++]=dh.orient;
    offset = addByteArr(b,offset,dh.originator);
    offset = addByteArr(b,offset,dh.generated);
    offset = addByteArr(b,offset,dh.scannum);
    offset = addByteArr(b,offset,dh.patient_id);
    offset = addByteArr(b,offset,dh.exp_date);
    offset = addByteArr(b,offset,dh.exp_time);
    offset = addByteArr(b,offset,dh.hist_un0);
    offset = addInt(b,offset,dh.views);
    offset = addInt(b,offset,dh.vols_added);
    offset = addInt(b,offset,dh.start_field);
    offset = addInt(b,offset,dh.field_skip);
    offset = addInt(b,offset,dh.omax);
    offset = addInt(b,offset,dh.omin);
    offset = addInt(b,offset,dh.smax);
    offset = addInt(b,offset,dh.smin);

    if(offset!=dh.sizeOf)
      System.out.println("uh-oh");
    return(b);
  }

  public void setDataHistoryBytes(byte[] b) {

    if(b.length<dh.sizeOf) {
      System.out.println("setDataHistoryBytes: wrong #bytes");
      return;
    }

    int offset = 0;

    // The counts total 80+24+1+6*10+3 = 168 bytes of text and flags, followed by eight 4-byte
    // ints, 200 bytes in all, in the writer's field order.
    for(int i=0;i<80;i++)
      dh.descrip[i]=b[offset++];
    for(int i=0;i<24;i++)
      dh.aux_file[i]=b[offset++];
    dh.orient=b[offset++];
    for(int i=0;i<10;i++)
      dh.originator[i]=b[offset++];
    for(int i=0;i<10;i++)
      dh.generated[i]=b[offset++];
    for(int i=0;i<10;i++)
      dh.scannum[i]=b[offset++];
    for(int i=0;i<10;i++)
      dh.patient_id[i]=b[offset++];
    for(int i=0;i<10;i++)
      dh.exp_date[i]=b[offset++];
    for(int i=0;i<10;i++)
      dh.exp_time[i]=b[offset++];
    for(int i=0;i<3;i++)
      dh.hist_un0[i] = b[offset++];
    dh.views = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.vols_added = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.start_field = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.field_skip = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.omax = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.omin = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.smax = ByteConverter.getInt(b,offset);
    offset+=4;
    dh.smin = ByteConverter.getInt(b,offset);
    offset+=4;

    if(offset!=dh.sizeOf)
      System.out.println("setDataHistoryBytes: uh-oh");
  }

  public byte[] getBytes() {
    byte[] headerKey = getHeaderKeyBytes(hk);
    byte[] imageDim = getImageDimensionBytes(dime);
    byte[] dataHist = getDataHistoryBytes(dh);
    // Blocks are laid end to end with no padding, so with blocks of 40 and 108 bytes the history
    // starts at offset 148. Each part is built from the current fields, so the result is a
    // snapshot that later setter calls do not change.
    byte[] total = new byte[headerKey.length+imageDim.length+dataHist.length];
    for(int i=0;i<headerKey.length;i++)
      total[i]=headerKey[i];
    for(int i=0;i<imageDim.length;i++)
      total[headerKey.length+i]=imageDim[i];
    for(int i=0;i<dataHist.length;i++)
      total[headerKey.length+imageDim.length+i]=dataHist[i];
    return(total);
  }

}
