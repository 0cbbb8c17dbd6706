/*
 * Converts between the two-byte AAC AudioSpecificConfig, its decoded fields and a 7-byte ADTS
 * header. The fields are filled either by parsing those bytes or from a profile, sample rate and
 * channel count. GetSpecificConfig packs them back into two bytes, and GetADTS builds a header
 * from them for a given raw payload length.
 */
package com.media.mediasdk.codec.common;

public class AudioSpecificConfig {
	public byte _nAudioObjectType;
	public byte _nSamplingFrequencyIndex;
	public byte _nChannelConfiguration;
	
	public byte _nFrameLengthFlag;
	public byte _nDependsOnCoreCoder;
	public byte _nExtensionFlag;
		
	private int _nSampleRate;
	
	/**
	 * Position is the 4-bit frequency index, so 44100 is index 4; the last two entries are 0.
	 */
	private static int[] SamplingFrequencyIndex = { 96000, 88200, 64000, 48000,
			44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0 };
	
	public AudioSpecificConfig(){
		this(null,0);
	}
	
	public AudioSpecificConfig(byte[] specificConfig,int len){
		Init(specificConfig, len);
	}
	
	public AudioSpecificConfig(int nProfile,int nSampleRate,int nChannels){
		Init(nProfile, nSampleRate,nChannels);
	}
	
	public boolean Init(byte[] specificConfig,int len){
		boolean ret = false;
		
		if(len >= 2){
			
			// Only the first two bytes are read. Example: bytes 0x12 0x10 give object type 2,
			// frequency index 4 (44100) and channel configuration 2.
			_nAudioObjectType = (byte)((specificConfig[0] & 0xf8)>> 3);
			// The index spans both bytes: the three low bits of byte 0, then the top bit of byte
			// 1, since >> binds before |.
			_nSamplingFrequencyIndex = (byte)(((specificConfig[0] & 0x07) << 1) | (specificConfig[1] & 0x80) >>7);
			_nChannelConfiguration = (byte)((specificConfig[1] & 0x78) >> 3);
			
			byte gaSpecificConfig = (byte)(specificConfig[1] & 0x07);
			_nFrameLengthFlag = (byte)((gaSpecificConfig & 0x04)>>2);
			_nDependsOnCoreCoder = (byte)((gaSpecificConfig & 0x02) >> 1);
			_nExtensionFlag = (byte)(gaSpecificConfig & 0x01);
			
			ret = true;
		}		
		
		return ret;
	}
	
	public boolean Init(int nProfile,int nSampleRate,int nChannels){
		boolean ret = false;
		
		if(nProfile > 0 && nSampleRate > 0 && nChannels > 0){
			ret = SetProfile((byte)nProfile);
			// Each setter comes before && so all three run even if an earlier one failed; the
			// result is true only if every one succeeds.
			ret = SetSampleRate(nSampleRate) && ret;
			ret = SetChannes(nChannels) && ret;
		}
		
		return ret;
	}
	
	public boolean  GetSpecificConfig(byte[] specificConfig){
		boolean ret = false;
		
		if(specificConfig != null && specificConfig.length >= 2){
			specificConfig[0] =(byte)( ((_nAudioObjectType & 0x1f) << 3) | ((_nSamplingFrequencyIndex & 0x0e) >> 1));
			byte gaSpecificConfig = (byte)(((_nFrameLengthFlag & 0x01) << 2)|((_nDependsOnCoreCoder & 0x01) <<1)| (_nExtensionFlag & 0x01));
			
			specificConfig[1] = (byte)(((_nSamplingFrequencyIndex & 0x01)<<7) | ((_nChannelConfiguration & 0x0f) << 3) | (gaSpecificConfig & 0x07));
			ret = true;
		}
		
		
		return ret;
	}
	
	public int GetProfile(){
		return _nAudioObjectType;
	}
	
	public boolean SetProfile(byte nProfile){		
		_nAudioObjectType = nProfile;
		
		return true;
	}
	
	public int GetSampleRate() {
		return GetSampleRate(_nSamplingFrequencyIndex);
	}
	
	public int GetSampleRate(int nSamplingFrequencyIndex) {

		int ret = -1;
		
		int size = SamplingFrequencyIndex.length;
		// Indices 13 and 14 give 0, and anything outside 0 to 14, including 15, gives -1.
		if(nSamplingFrequencyIndex >= 0 && nSamplingFrequencyIndex < size){
			ret = SamplingFrequencyIndex[nSamplingFrequencyIndex];
		}
		
		return ret;
	}
	
	public boolean  SetSampleRate(int sampleRate){
		boolean ret = false;
		int size = SamplingFrequencyIndex.length;
		
		for(int index=0;index < size;index++){
			if(SamplingFrequencyIndex[index] == sampleRate){
				_nSamplingFrequencyIndex = (byte)index;
				ret = true;
				break;
			}
		}
		
		return ret;
			
	}
	
	public int GetChannels() {
		return GetChannels(_nChannelConfiguration);
	}
	public int GetChannels(int   index){
		int ret = -1;
		
		if(index == 1){
			ret = 1;
		}else if(index == 2){
			ret = 2;
		}
		
		return ret;
	}
	
	public boolean  SetChannes(int channels){
		boolean ret = false;		
		
		if(channels == 1 || channels == 2){
			if(channels == 1){
				_nChannelConfiguration = (byte)1;
			}else if (channels == 2){
				_nChannelConfiguration = (byte)2;
			}

			ret = true;			
		}		
		
		return ret;			
	}
	
	public int GetBitsPerSample(){
		return GetBitsPerSample(0);
	}
	
	public int GetBitsPerSample(int index){
		int ret = -1;
		
		if(index == 0){
			ret = 8;
		}else if(index == 1){
			ret = 16;
		}
		
		return ret;
	}
		
	public boolean GetADTSPacket(byte[] packet,int packet_len) {
		boolean ret = false;		
		
		// The header overwrites the first 7 bytes of packet, and the rest of packet_len is taken
		// as the raw payload length.
		if(packet!= null && packet_len > 7 && packet.length >=packet_len){
			byte[] adts = new byte[7];
			
			if(GetADTS(adts, packet_len - 7)){
				packet[0] = adts[0];
				packet[1] = adts[1];
				packet[2] = adts[2];
				packet[3] = adts[3];
				packet[4] = adts[4];
				packet[5] = adts[5];
				packet[6] = adts[6];
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	public boolean  GetADTS(byte[] adts,int len_OnlyRaw) {
		boolean ret = false;
		
		if(adts != null && adts.length >= 7){			
			int packet_len  = len_OnlyRaw+7;
			
			//syncword
			adts[0] = (byte)0xFF;
			// With 0xFF these bits form the 12-bit syncword plus MPEG-2 ID, layer 0 and protection
			// absent, so no CRC follows the header.
			adts[1] = (byte)0xF9;
			
			// The profile field is the object type minus one in two bits, then the 4-bit frequency
			// index, a zero private bit and the top channel bit. For type 2, index 4 and 2
			// channels this gives 0x50.
			adts[2] = (byte)(((_nAudioObjectType-1)<<6) + (_nSamplingFrequencyIndex<<2) +(_nChannelConfiguration>>2)); 
			// The 13-bit frame length includes the 7 header bytes: its top two bits go here, bits
			// 10 to 3 into byte 4, and the low three bits into byte 5. Example: 100 raw bytes give
			// 107, so bytes 4 and 5 are 0x0D and 0x7F.
			adts[3] = (byte)(((_nChannelConfiguration&3)<<6) + (packet_len>>11));
			
			adts[4] = (byte)((packet_len&0x7FF) >> 3);
			
			// 0x1F here and 0xFC in byte 6 set buffer fullness to 0x7FF and the raw block count
			// field to zero, which means one block.
			adts[5] = (byte)(((packet_len&7)<<5) +0x1F);
			adts[6] = (byte)0xFC;

			ret = true;
		}
		
		return ret;
	}
	
	public static boolean  GetADTS(int nProfile,int nSampleRate, int nChannels, byte[] adts,int len_OnlyRaw){
		boolean ret = false;
		
		AudioSpecificConfig config = new AudioSpecificConfig();
		if(config.Init(nProfile, nSampleRate, nChannels)){
			ret = config.GetADTS(adts, len_OnlyRaw);
		}
		
		return ret;
	}
}
