package selveria.c3d.graphics.export.c3dx.data.geometry.common.converter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;

public class CByteToPrimitiveConverter {

    public static int convertBytesToInt(byte bytes[]) {
    	
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
    
    public static float convertBytesTofloat(byte [] bytes){
        //converting from float to bytes and the other way around requires to know
        //the corded method of encoding in respect to little and big endian.
         ByteBuffer b = ByteBuffer.wrap(bytes);
         b.order(ByteOrder.BIG_ENDIAN);
         FloatBuffer intBuf = b.asFloatBuffer();
         return intBuf.get();

    }   
    public static double convertBytesToDouble(byte [] bytes){
    //converting from double to bytes and the other way around requires to know
        //the corded method of encoding in respect to little and big endian.
          ByteBuffer b = ByteBuffer.wrap(bytes);
          b.order(ByteOrder.BIG_ENDIAN);
          DoubleBuffer intBuf = b.asDoubleBuffer();
          return intBuf.get();

    }
    public static String convertBytesToString(byte [] bytes){
       
        java.nio.ByteBuffer b = ByteBuffer.wrap(bytes) ;
        CharBuffer cb = b.asCharBuffer ( ) ;
        char [ ] values = new char[ bytes.length/2 ];
        cb.get(values);
        return String.valueOf(values,0,values.length);

    }    
    public static long convertByteToLong(byte [] bytes) {
    //Pre-conditions
    //bytes array is not null

    long value =
             ((long) bytes[0] << 56) + ((long) (bytes[1] & 255) << 48) 
     + ((long) (bytes[2] & 255) << 40) 
     + ((long) (bytes[3] & 255) << 32) + ((long) (bytes[4] & 255) << 24)    
     + ((bytes[5] & 255) << 16)     + ((bytes[6] & 255) << 8)    
     +  (bytes[7] & 255);  
    return value;
  }
    
      public static boolean convertByteToBoolean(byte byt)
    {
        if(byt==1)
        {
         return true;
        }
        return false;
    }
}
