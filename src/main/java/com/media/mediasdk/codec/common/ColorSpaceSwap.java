/*
 * Static converters between 4:2:0 YUV layouts, and from NV21 to 24-bit RGB. Each one copies the
 * full-size Y plane unchanged and rearranges only the chroma, so all of them assume even width and
 * height and buffers of width*height*3/2 bytes (width*height*3 for RGB output).
 */
package com.media.mediasdk.codec.common;

public class ColorSpaceSwap {

	public static void NV21_to_I420(byte[] src,byte[] dst,int nWidth,int nHeight){
		
		int Ustart = nWidth * nHeight;
		int uWidth = nWidth/2;
		int uHeight = nHeight/2;
		
		//Y
		System.arraycopy(src, 0, dst, 0, nWidth * nHeight);
		
		int tempindex =0;
		int srcindex = 0;
		//U		
		for(int i=0;i<uHeight;i++){			
			for(int j=0;j<uWidth;j++){
				// NV21 chroma is interleaved V,U, so U comes from the odd bytes. For a 4x2 frame,
				// U reads src[9] and src[11] into dst[8] and dst[9].
				dst[Ustart+tempindex+j] = src[Ustart+ (srcindex<<1)+1];
				srcindex++;
			}
			
			tempindex += uWidth;			
		}
		
		//V
		srcindex = 0;
		for(int i=0;i<uHeight;i++){			
			for(int j=0;j<uWidth;j++){
				// tempindex is not reset, so the V plane lands right after U; V comes from the
				// even bytes.
				dst[Ustart+tempindex+j] = src[Ustart+ (srcindex<<1)];
				srcindex++;
			}
			
			tempindex += uWidth;			
		}
		
		
	}
	
	/**
	 * YV12 stores V before U, so the two quarter-size planes are swapped.
	 */
	public static void YV12_to_I420(byte[] src,byte[] dst,int nWidth,int nHeight){
		//Y
		System.arraycopy(src, 0, dst, 0, nWidth * nHeight);
		//U
		System.arraycopy(src, nWidth * nHeight+nWidth * nHeight/4, dst, nWidth * nHeight, nWidth * nHeight/4);
		//V
		System.arraycopy(src,nWidth * nHeight , dst, nWidth * nHeight+nWidth * nHeight/4, nWidth * nHeight/4);
		
	}
	
	public static void YV12_to_NV12(byte[] src,byte[] dst,int nWidth,int nHeight){
		int nLenY = nWidth * nHeight;
	    int nLenU = nLenY / 4;

		System.arraycopy(src, 0, dst, 0, nWidth * nHeight);

		for (int i = 0; i < nLenU; i++) {
	        dst[nLenY + 2 * i + 1] = src[nLenY + i];				//V
	        dst[nLenY + 2 * i] = src[nLenY + nLenU + i];			//U
	    }
		
	}

	public static void NV21_to_NV12(byte[] src,byte[] dst,int nWidth,int nHeight){
		if(src == null || dst == null)
			return;
		
		int framesize = nWidth*nHeight;
		int i = 0, j = 0;
		System.arraycopy(src, 0, dst, 0, framesize);
		// Steps over each chroma pair, turning V,U order into U,V.
		for (j = 0; j < framesize/2; j+=2) {
			dst[framesize + j+1] = src[j + framesize];
		}
		for (j = 0; j < framesize/2; j+=2) {
			dst[framesize + j] = src[j+framesize + 1];
		}		
	}
	
	/**NV12->I420*/
	public static void NV12_to_I420(byte[] src,byte[] dst,int nWidth,int nHeight){
		int nLenY = nWidth * nHeight;
	    int nLenU = nLenY / 4;

		System.arraycopy(src, 0, dst, 0, nWidth * nHeight);

		for (int i = 0; i < nLenU; i++) {
	        dst[nLenY + i] = src[nLenY + 2 * i];				
	        dst[nLenY +nLenU+ i] = src[nLenY + 2*i+1];			
	    }
	}
	
	public  static     void NV21_to_RGB(byte [] src, byte [] dst, int width, int height) 
	 { 
	     int nv_start = width * height ; 
	     int  index =0 ;
	     int  rgb_index = 0 ;
	     int    y, u, v ; 
	     int    r, g, b ; 
	     int nv_index = 0 ;
	     
		int i,j;
	     for(i= 0 ; i<height;i++){
	    	 for( j = 0 ; j<width;j++){	    		     		
	    		 // Start of the chroma pair shared by a 2x2 block. For width 8, row 3 and column 5
	    		 // it is 8 + 5 - 1 = 12, with V at 12 and U at 13.
	    		 nv_index = (i/2)*width+j-j%2;
	    		 
	    		 y =  src [rgb_index] & 0xff; 
	             v = (src [nv_start+nv_index] & 0xff)   - 128 ; 
	             u = (src [nv_start + nv_index+1] & 0xff)  - 128 ; 	             
	             
	            // Integer coefficients scaled by 100; each division truncates toward zero before
	            // the result is clamped to 0 to 255.
	            r = y + (140 * v / 100);
	             g = y - (34 * u / 100) - (71 * v / 100);
	             b = y + (177 * u / 100);

	            r = r > 255? 255 : (r < 0 ? 0 : r) ; 
	            g = g > 255? 255 : (g < 0 ? 0 : g) ; 
	            b = b > 255? 255 : (b < 0 ? 0 : b) ; 
	            
	            // rows are written bottom-up in BGR order
	            index=rgb_index%width+(height-i-1)*width;
	            dst [index*3+0] = (byte)b ;
	            dst [index*3+1] =(byte) g ;
	            dst [index*3+2] = (byte)r ;
	            rgb_index++;	    	     		 
	     	 }
	     }
	  }
}
