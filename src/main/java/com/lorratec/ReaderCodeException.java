/*
 * Extends ReaderException with a numeric reader status code. The int-only constructor builds its
 * message from that code through faultCodeToMessage.
 */
package com.lorratec;

public class ReaderCodeException extends ReaderException {
	int code;
	/**
	 * With only a message, the code stays at 0.
	 */
	public ReaderCodeException(String message){
		super(message);
	}
	
	public ReaderCodeException(int code,String message){
		super(message);
		this.code = code;
	}
	
	/**
	 * For example, new ReaderCodeException(0xFB) has code 251 and the text that faultCodeToMessage
	 * lists for 0xFB.
	 */
	public ReaderCodeException(int code){
		this(code,faultCodeToMessage(code));
	}
	
	public int getCode(){
		return code;
	}
	
	/**
	 * Each listed status code maps to a fixed Chinese message, and every other value gets the
	 * default text. The code is printed to standard output on each call, which includes each use
	 * of the int-only constructor.
	 */
	static String faultCodeToMessage(int status) {
		System.out.println("code :" + status);
		String messageString;
		
		switch(status) {
		case 0x04: messageString ="读写器存储已满"; break;
		case 0x05: messageString ="访问密码错误"; break;
		case 0x09: messageString ="销毁标签失败"; break;
		case 0x0A: messageString ="销毁密码不能全为0"; break;
		case 0x0B: messageString ="电子标签不支持此命令"; break;
		case 0x0C: messageString ="对该命令访问密码不能全为0"; break;
		case 0x0D: messageString ="电子标签已经被设置读保护"; break;
		case 0x0E: messageString ="电子标签没有被设置读保护，不需要解锁"; break;
		case 0x10: messageString ="有字节空间被锁定，写入失败"; break;
		case 0x11: messageString ="不能锁定"; break;
		case 0x12: messageString ="已经锁定，不能再次锁定"; break;
		case 0x13: messageString ="参数保存失败"; break;
		case 0x14: messageString ="无法调整"; break;
		case 0x15: messageString ="询查时间结束前返回"; break;
		case 0x16: messageString ="指定的询查时间溢出"; break;
		case 0x17: messageString ="本条消息之后还有消息"; break;
		case 0xF8: messageString ="检测天线错误"; break;
		case 0xF9: messageString ="命令执行错误"; break;
		case 0xFA: messageString ="有电子标签，但通讯不畅，操作失败"; break;
		case 0xFB: messageString ="无电子标签可操作"; break;
		case 0xFC: messageString ="电子标签返回错误代码"; break;
		case 0xFD: messageString ="命令长度错误"; break;
		case 0xFE: messageString ="不合法的命令"; break;
		case 0xFF: messageString ="参数错误"; break;
		
		default:
			messageString = "未知错误";
			break;
		}
		
		return messageString;
	}

}
