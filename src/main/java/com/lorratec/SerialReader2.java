/*
 * Drives an RFID reader over a framed binary protocol, using one transport for commands and tag
 * reports and a second TCP channel for GPIO. Each request is built in a Message: a length byte,
 * 0xFF, a command code, parameters, then a CRC-16 that sendMessage appends low byte first;
 * receiveMessage reads a reply into the same buffer and checks its CRC, and sendTimeout also
 * checks the status byte. The cached readMode gates the commands: while it is 1, most
 * configuration and tag methods throw before sending anything. Background threads (ReadStart,
 * ReadTagGPI) read tag frames and pass them through tagDataParse to the read listeners, while
 * Receive reads GPI frames from the GPIO channel and passes them to the GPIO listeners. Connect
 * must run before any command, and ShutDown stops the threads before it shuts the transports down.
 */
package com.lorratec;

import com.thingmagic.SerialTransportNative;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialReader2 extends SerialReader {

  /**
   * Carries every command frame and every tag report; Connect opens it on port 8090.
   */
  private SerialTransport st = null; //RFID通信接口
  /**
   * Opened on demand on port 8091 by init_gpio; null whenever no GPIO session is open.
   */
  private SerialTransportTCP _gpio = null; //GPIO通信接口
  String uri = null; //连接地址
  int rate = 115200; //波特率
  /**
   * Cached reader mode, refreshed by getReadMode, setReadMode and getRealTimeParam; a value of 1
   * makes most commands throw before they send.
   */
  int readMode = 0x00; //实时模式／非实时模式
  ReadStart readThread = null; //实时读卡线程
  /**
   * Milliseconds allowed for each send and receive in the command methods, and also the read
   * timeout of the Receive thread.
   */
  int timeout = 3000; //命令超时时间
  Receive thread = null; //GPI 监听线程
  ReadTagGPI gpi_thread = null; //GPI 读卡线程

  private static Queue<Message> queue = new LinkedBlockingQueue<Message>();
  /**
   * Stops Connect from reopening an open link, and stops ShutDown from acting when nothing is
   * connected.
   */
  private boolean connected = false;

  /***
   * 构造函数
   * @param uri 连接地址
   * @param st 通信接口
   */
  public SerialReader2(String uri, SerialTransport st) {
    super(uri, st);
    this.st = st;
    this.uri = uri;
  }

  /***
   * 初始化gpio连接
   * @throws ReaderException 读卡器异常
   */
  private void init_gpio() throws ReaderException {
    // Uses the same address as the command channel but port 8091, and flushes the new channel
    // before its first use.
    _gpio =  new SerialTransportTCP(uri);
    _gpio.setPort(8091);
    _gpio.open();
    _gpio.flush();
  }

  /***
   * 连接读卡器
   * @throws ReaderException 读卡器操作异常
   */
  @Override
  public void Connect() throws ReaderException {
    //已经连接
    if(connected == true){
      return;
    }
    //连接RFID
    st.setPort(8090);
    st.open();
    st.setBaudRate(rate);//115200
    st.flush();
    // connected is set before getReadMode because that call already talks over st. The heartbeat
    // is set only when the reader reports mode 0, where that command is allowed. If either fails,
    // a later Connect runs again.
    connected = true;
    try {
      readMode = getReadMode();
      //非实时模式下设置心跳时间为1s
      if(readMode == 0x00){
        setHeartBeatTime(1);
      }
    } catch (ReaderException e) {
      connected = false;
      throw e;
    }
  }

  /**
   * 析构连接的读卡器
   */
  @Override
  public void ShutDown()
  {
    // Threads are stopped before the transports are shut down, so their blocking reads are not
    // left on a closed channel. Transport errors during shutdown are ignored. The GPIO channel is
    // cleared either way; st is kept, so that a later Connect opens it again.
    if(connected == true)
    {
      if (readThread != null) {
        this.RealTimeReadStop();
        readThread = null;
      }

      if (thread != null) {
        try {
          this.Gpi_Listeners_stop();
          thread = null;
        }catch (Exception e){

        }
      }

      // ReadTagGPIStop sleeps for one second, so ShutDown takes that long while a GPI read thread
      // exists.
      if(gpi_thread != null){
        ReadTagGPIStop();
      }
      connected = false;

      try {
        if(st != null)
        {
          st.shutdown();
        }

        if(_gpio != null){
          _gpio.shutdown();
        }
      } catch (ReaderException e) {
      }
      _gpio = null;
    }
  }

  final short preset = (short) 0xFFFF;
  /**
   * Reflected CRC-16 polynomial that calcCrc XORs in after each right shift whose dropped bit was
   * 1.
   */
  final short polynomial = (short) 0x8408;

  /**
   * Computes a reflected CRC-16 over the first length bytes: start at 0xFFFF, XOR in each byte,
   * then eight times shift right and XOR 0x8408 when the bit shifted out was 1, with no final XOR.
   * Because there is no final XOR, running it over a frame plus its own CRC (low byte first) gives
   * 0, and receiveMessage relies on this.
   */
  private int calcCrc(byte[] message, int length) {
    int uiCrcValue = 0xFFFF;
    int ucI, ucJ;
    for (ucI = 0; ucI < length; ucI++) {
      // Masking with 0xFF stops negative Java bytes, such as (byte)0x9A, from sign-extending into
      // the upper bits of the running value.
      uiCrcValue = uiCrcValue ^ (message[ucI] & 0xFF);
      //获取无符号十进制
      if (uiCrcValue < 0)
        uiCrcValue = uiCrcValue + 65536;
      for (ucJ = 0; ucJ < 8; ucJ++) {
        if (1 == (uiCrcValue & 1)) {
          uiCrcValue = (uiCrcValue >> 1) ^ polynomial;
          //获取无符号十进制
          if (uiCrcValue < 0)
            uiCrcValue = uiCrcValue + 65536;
        } else {
          uiCrcValue = uiCrcValue >> 1;
          //获取无符号十进制
          if (uiCrcValue < 0)
            uiCrcValue = uiCrcValue + 65536;
        }
      }
    }
    // Only the low 16 bits are the CRC; sendMessage splits them into two bytes.
    return uiCrcValue & 0xFFFF;
  }

  /***
   * 接收数据到buffer
   * @param timeout 超时时间
   * @param m buffer
   * @throws ReaderException 读卡器异常
   */
  private synchronized void receiveMessage(int timeout, Message m) throws ReaderException {
    // Reads only the length byte first, because it says how many bytes follow it, the two CRC
    // bytes included.
    int messageLength = 1;
    st.receiveBytes(messageLength, m.data, 0, timeout);
    int len = m.data[0] & 0xFF;
    if (len != 0) {
      // The rest of the frame lands in data[1..len]. A Message reused after a send is overwritten
      // from index 0, so it holds only the reply. Example: a length byte of 5 reads five more
      // bytes, and the CRC check covers six.
      st.receiveBytes(len, m.data, messageLength, timeout);
    }
    // Running the CRC across the whole frame, its trailing CRC bytes included, gives 0 for an
    // intact frame; anything else throws SReaderCommException.
    if (0 != calcCrc(m.data, len + 1)) {
      throw new SReaderCommException("\u6536\u5230\u7684\u6570\u636eCRC\u6821\u9a8c\u9519\u8bef");
    }
  }

  /***
   * 发送命令并接收应答
   * @param timeout 超时时间
   * @param m buffer
   * @return 应答数据
   * @throws ReaderException 读卡器异常
   */
  private synchronized Message sendTimeout(int timeout, Message m) throws ReaderException {
    // Being synchronized, this holds the object lock across the send and the receive, so no other
    // synchronized call on this reader can read from st between a request and its reply.
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    // Reply layout: [0] length, [2] command, [3] status, payload from [4]. Success is status 0,
    // or 0x01 for command 0x0F; any other status becomes a ReaderCodeException carrying that code.
    m.readIndex = 3;
    int status = m.getu8();
    if (status != (m.data[2] == 0x0f ? 0x01 : 0)) {
      throw new ReaderCodeException(status);
    }
    return m;
  }

  /***
   * 发送消息
   * @param timeout 超时时间
   * @param m buffer
   * @throws ReaderException 读卡器异常
   */
  private synchronized void sendMessage(int timeout, Message m) throws ReaderException {
    // The length byte counts every byte after itself, the two CRC bytes still to come included.
    // Example: [len, 0xFF, 33] leaves writeIndex at 3, so the length is 4, the CRC covers 3 bytes
    // and 5 bytes are sent.
    m.data[0] = (byte) (m.writeIndex + 1);
    int crc = calcCrc(m.data, m.writeIndex);
    // The CRC goes out low byte first, the order receiveMessage's zero-residue check needs.
    m.setu8(crc & 0xFF);
    m.setu8((crc >> 8) & 0xFF);
    // After the two CRC bytes, writeIndex equals the full frame size.
    st.sendBytes(m.writeIndex, m.data, 0, timeout);
  }

  /**
   * 解析整个读卡器信息 如版本号 功率范围 最大功率等
   * @param m 应答数据
   * @return 读卡器信息
   */
  private ReaderInfo parseReaderInfo(Message m) {
    // Only a successful reply to command 33 (status 0) is parsed, and anything else gives null;
    // the twelve fields are fixed single bytes starting at index 4.
    if (m.data[2] == 33 && m.data[3] == 0) {
      ReaderInfo info = new ReaderInfo();
      m.readIndex = 4;

      info.versionH = (byte)m.getu8();
      info.versionL = (byte)m.getu8();
      info.type = (byte)m.getu8();
      info.tr_type = (byte) m.getu8();
      info.maxFre = (byte) m.getu8();
      info.minFre = (byte) m.getu8();
      info.power = (byte) m.getu8();
      info.scanTime = m.getu8();
      info.ant = m.getu8();
      info.reserved	= m.getu8();
      info.antH	= m.getu8();
      info.checkAnt = m.getu8();
      return info;
    } else {
      return null;
    }
  }

  /***
   * 获取读卡器信息 包括 读卡器版本,最大最小功率,频率范围,天线个数等
   * @return 读卡器信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public ReaderInfo getReaderInfo() throws ReaderException {
    Message m = new Message();
    // Every request puts 0xFF right after the length byte, then the command code, here 33.
    m.setu8(0xff);
    m.setu8(33);
    // This sends without sendTimeout so that the reply can be picked out from other traffic:
    // frames carrying another command byte are read and dropped until one with 33 arrives, and
    // each read is bounded by timeout.
    sendMessage(timeout, m);
    int cmd = 0;
    do {
      receiveMessage(timeout, m);
      m.readIndex = 2;
      cmd = m.getu8();
    }
    while (33 != cmd);

    // readIndex is now 3 after reading the command byte, so this reads the status byte.
    int status = m.getu8();
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
    return parseReaderInfo(m);
  }

  /***
   * 设置静态功率
   * @param power 功率
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setReaderPower(int power) throws ReaderException {
    //实时模式
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Frame: 0xFF, command 47, one power byte; sendTimeout throws if the reply status is not 0.
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(47);
    m.setu8(power);
    sendTimeout(timeout, m);
  }

  /***
   * 静态单独设置各天线功率
   * @param antPower 天线功率
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setPortReadPower(int[] antPower) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Exactly four values, one per port in order, are required, or the call throws before it
    // sends.
    if (antPower.length != 4) {
      throw new SReaderCommException("\u6570\u7ec4\u957f\u5ea6\u5fc5\u987b\u4e3a4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(47);
    // This uses the same command 47 as setReaderPower, with four parameter bytes instead of one.
    m.setu8(antPower[0]);
    m.setu8(antPower[1]);
    m.setu8(antPower[2]);
    m.setu8(antPower[3]);
    sendTimeout(timeout, m);
  }

  /***
   * 静态 功率设置
   * @param enable 开关
   * @param power 功率
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setWritePower(int enable, int power) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(121);
    // A zero enable sends 0x00 whatever the power is; otherwise the two values are OR'd into one
    // byte, so enable must use bits that power leaves clear.
    if (enable == 0) {
      m.setu8(0x00);
    } else {
      m.setu8(enable | power);
    }
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置射频频段
   * @param region 频段信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setRegion(Region region) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    System.out.println("region :" + region.ordinal());

    // The region code, the top frequency and the bottom frequency all come from ReaderRegion
    // lookups for the given region.
    int max = ReaderRegion.getRegion(region);
    int maxFre = ReaderRegion.getRegionMaxFre(region);
    int minFre = ReaderRegion.getRegionMinFre(region);
    System.out.println("max: " + maxFre + " min:" + minFre);

    // The region code is OR'd into the maxFre byte, so their bits must not collide.
    max = max | maxFre;
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(34);
    m.setu8(max);
    m.setu8(minFre);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置盘存时间
   * @param time 盘存时间
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setScanTime(int time) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(37);
    m.setu8(time);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置天线
   * @param antList 天线列表（逻辑 eg:1 2 3 4）
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setAntenna(int[] antList) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // An empty list is rejected; a list holding only unknown numbers still sends a mask of 0.
    if (antList.length <= 0) {
      throw new SReaderCommException("\u81f3\u5c11\u8981\u8bbe\u7f6e\u4e00\u6839\u5929\u7ebf");
    }
    int ant = 0;
    // Logical antennas 1–4 become bits 0x01, 0x02, 0x04, 0x08; other numbers are ignored and
    // repeats change nothing. Example: {1, 3} gives 0x05.
    for (int i = 0; i < antList.length; i++) {
      if (0x01 == antList[i] )
      {
        ant=(ant|0x01);
      } else if (0x02 == antList[i] ) {
        ant=(ant|0x02);
      } else if (0x03 == antList[i] ) {
        ant=(ant|0x04);
      } else if (0x04 == antList[i] ) {
        ant=(ant|0x08);
      }
    }
    System.out.println("ant :" + ant);

    Message m = new Message();
    m.setu8(0xff);
    m.setu8(63);
    m.setu8(ant);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置是否做天线接反检测功能
   * @param value 参数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setCheckAnt(int value) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(102);
    m.setu8(value);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置读卡器的心跳（连接读卡器之后默认设置心跳时间为1s）
   * @param time 心跳时间
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setHeartBeatTime(int time) throws ReaderException {

    // Connect and setReadMode call this only while the cached mode is 0, so this guard does not
    // block them.
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    //最高位置1表示设置
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(120);
    // Command 120 with the top bit set writes the value; getHeartBeatTime sends 0x00 to read it
    // back. Example: time 1 sends 0x81. A time of 0x80 or more would merge with the flag bit.
    m.setu8(0x80 | time);
    sendTimeout(timeout, m);
  }

  /****
   * Get tag 数据 失败重试次数
   * @param value 重试次数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setRetryTimes(int value) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Only 0–7 is accepted; with the 0x80 flag the byte sent is 0x80–0x87.
    if (value > 7 || value < 0) {
      throw new SReaderCommException("\u91cd\u8bd5\u6b21\u6570\u8d85\u51fa\u8303\u56f4:0~7");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(123);
    m.setu8(0x80 | value);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置盘点过程是否使用 profile 参数
   * @param profile 参数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setProfile(int profile) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Only 0–3 is accepted, sent as 0x80–0x83.
    if (profile > 3 || profile < 0) {
      throw new SReaderCommException("\u53c2\u6570\u8d85\u51fa\u8303\u56f4\uff1a0~3");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(127);
    m.setu8(0x80 | profile);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置DRM开关
   * @param enable 开/关
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setDRM(boolean enable) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // The flag becomes 0 or 1, so the byte sent is 0x80 (off) or 0x81 (on).
    int value = 0;
    if (enable) {
      value = 1;
    } else {
      value = 0;
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(144);
    m.setu8(0x80 | value);
    sendTimeout(timeout, m);
  }

  /***
   * 静态设置回波损耗
   * @param value 参数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setReturnLoss(int value) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Only 0–20 is accepted; getReturnLoss reads the value back with the same command 110 and a
    // 0x00 byte.
    if (value > 20|| value <0) {
      throw new SReaderCommException("\u53c2\u6570\u975e\u6cd5:0~20");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(110);
    m.setu8(0x80 | value);
    sendTimeout(timeout, m);
  }

  /***
   * 静态 cache 模式下 设置 数据长度
   * @param len 数据长度参数 （0 或 1）
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setTagLength(int len) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Only 0 or 1 is accepted; getCacheTagLength reads it back with command 113.
    if (len != 0 && 1 != len) {
      throw new SReaderCommException("\u53c2\u6570\u975e\u6cd5:0~1");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(112);
    m.setu8(len);
    sendTimeout(timeout, m);
  }

  /***
   * 设置读卡器 读模式
   * @param mode 模式 1 实时模式 0 非实时模式
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setReadMode(int mode) throws ReaderException {
    // A mode outside 0–1 is rejected before anything is sent.
    if (mode > 1 || mode < 0) {
      throw new SReaderCommException("\u53c2\u6570\u975e\u6cd5:0~1");
    }
    // While the cached mode is still 0, the heartbeat is set to 1 before switching, because
    // setHeartBeatTime throws once the cache says 1.
    if (readMode == 0x00) {
      setHeartBeatTime(1);
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(118);
    m.setu8(mode);
    // As in getReaderInfo, frames whose command byte is not 118 are read and dropped until the
    // reply to this command arrives.
    sendMessage(timeout, m);
    int cmd = 0;
    do {
      receiveMessage(timeout, m);
      m.readIndex = 2;
      cmd = m.getu8();
    }
    while (118 != cmd);
    int status = m.getu8();
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
    // The cache is updated only after the reader reports status 0, so a failed switch leaves the
    // old mode in place.
    this.readMode = mode;
    // Switching back to mode 0 also stops any real-time read thread.
    if (readMode == 0x00) {
      this.RealTimeReadStop();
    }
  }

  /***
   * 设置 实时模式下的参数
   * @param param 实时模式参数
   * @param filter 过滤信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void setRealTimeParam(RealTimeParam param, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (param == null) {
      throw new SReaderCommException("\u53c2\u6570\u975e\u6cd5");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(117);
    // Frame after the command: protocol, pause time, filter time, q and session, then the optional
    // select block, then the optional TID address and length.
    m.setu8(param.protocol);
    m.setu8(param.ReadPauseTime);
    m.setu8(param.FilterTime);
    m.setu8(param.q);
    m.setu8(param.session);
    //Select
    if (filter != null) {
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    // The TID bytes are written only when isTID is set; otherwise they are left out.
    if (param.isTID == true) {
      m.setu8(param.adrTID);
      m.setu8(param.lenTID);
    }
    sendTimeout(timeout, m);
  }

  /***
   * 设置16天线读卡器的天线
   * @param antList 天线序号（1~16）
   * @throws ReaderException 读卡器异常
   */
  public void setReaderAnt16(int[] antList) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (antList.length < 1) {
      throw new SReaderCommException("\u5929\u7ebf\u6570\u7ec4\u4e0d\u80fd\u4e3a\u7a7a");
    }
    // Antennas 1–8 set bits 0x01–0x80 of ant0, and antennas 9–16 set the same bits of ant1; other
    // numbers are ignored. Example: {1, 9, 16} gives ant0 = 0x01 and ant1 = 0x81.
    int ant1 = 0;
    int ant0 = 0;
    for (int i = 0; i < antList.length; i++) {
      switch (antList[i]) {
        case 1:
          ant0 = ant0 | 0x01;
          break;
        case 2:
          ant0 = ant0 | 0x02;
          break;
        case 3:
          ant0 = ant0 | 0x04;
          break;
        case 4:
          ant0 = ant0 | 0x08;
          break;
        case 5:
          ant0 = ant0 | 0x10;
          break;
        case 6:
          ant0 = ant0 | 0x20;
          break;
        case 7:
          ant0 = ant0 | 0x40;
          break;
        case 8:
          ant0 = ant0 | 0x80;
          break;
        case 9:
          ant1 = ant1 | 0x01;
          break;
        case 10:
          ant1 = ant1 | 0x02;
          break;
        case 11:
          ant1 = ant1 | 0x04;
          break;
        case 12:
          ant1 = ant1 | 0x08;
          break;
        case 13:
          ant1 = ant1 | 0x10;
          break;
        case 14:
          ant1 = ant1 | 0x20;

          break;
        case 15:
          ant1 = ant1 | 0x40;
          break;
        case 16:
          ant1 = ant1 | 0x80;
          break;
      }
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(63);
    // This uses command 63 like setAntenna, but adds a 1 and then two mask bytes, high group
    // (ant1) first.
    m.setu8(1);
    m.setu8(ant1);
    m.setu8(ant0);
    sendTimeout(timeout, m);
  }

  /***
   * 获取单独读取功率
   * @return 输出功率
   * @throws ReaderException 读卡器异常
   */
  @Override
  public int[] getPortReadPower() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(148);
    sendTimeout(timeout, m);
    // The reply is read from the same buffer, since sendTimeout received it into m.
    int[] antPower = new int[4];
    // A reply whose length byte is 6 is taken as one shared value at index 4, copied to all four
    // ports. Any other length is read as four per-port bytes.
    if (m.getu8at(0) == 0x06) {
      antPower[0] = m.getu8at(4);
      antPower[1] = antPower[0];
      antPower[2] = antPower[0];
      antPower[3] = antPower[0];
    } else {
      m.readIndex = 4;
      antPower[0] = m.getu8();
      antPower[1] = m.getu8();
      antPower[2] = m.getu8();
      antPower[3] = m.getu8();
    }
    return antPower;
  }

  /***
   * 获取实时模式下设置的值
   * @return 设置参数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public RealTimeParam getRealTimeParam() throws ReaderException {
    // This has no mode guard: it queries with command 119 in either mode and refreshes the cached
    // mode from the reply.
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(119);
    sendMessage(timeout, m);
    int cmd = 0;
    do {
      receiveMessage(timeout, m);
      m.readIndex = 2;
      cmd = m.getu8();
    }
    while (119 != cmd);
    int status = m.getu8();
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
    // Payload: [4] mode, [5] protocol, [6] pause, [7] filter time, [8] q, [9] session, [10] bank,
    // [11–12] mask address, [13] mask length, [14–45] a 32-byte mask area, [46] TID address, [47]
    // TID length.
    m.readIndex = 4;
    int readmode = m.getu8();
    readMode = readmode;	//设置读卡器模式
    if (readMode == 0x00) {
      // In mode 0 the reader has no real-time parameters to report, so the cache is set to 0 and
      // null is returned.
      return null;
    }
    int protocol = m.getu8();
    int readPauseTime = m.getu8();
    int filterTime = m.getu8();
    int q = m.getu8();
    int session = m.getu8();
    //Select
    int bank = m.getu8();
    int maskAdr = m.getu16();
    int maskLen = m.getu8();
    // Only maskLen bytes of the mask are copied; the array is empty when maskLen is 0.
    byte []maskData = new byte[maskLen];
    m.getbytes(maskData, maskLen);
    // This skips the unused part of the fixed 32-byte mask area so that the TID fields are read at
    // their fixed offset. Example: maskLen 4 copies 4 bytes and skips 28.
    m.readIndex += (32 - maskLen);  //MaskData Max_len = 32
    //Tid
    int adrTid = m.getu8();
    int lenTid = m.getu8();
    boolean isTid = false;
    // TID reading counts as enabled whenever the reported TID length is non-zero, and filtering
    // whenever the mask length is non-zero.
    if (lenTid > 0) {
      isTid = true;
    }
    boolean isFilter = false;
    if (maskLen > 0) {
      isFilter = true;
    }
    // A Select is built even when maskLen is 0; isFilter tells the caller whether it means
    // anything.
    Gen2.Select filter = new Gen2.Select(Gen2.Bank.getBank(bank), maskAdr, maskLen, maskData);
    RealTimeParam param = new RealTimeParam(protocol, readPauseTime, filterTime, q, session, isTid, adrTid, lenTid, isFilter, filter);
    readMode = readmode;	//设置读卡器模式
    return param;
  }

  /***
   * 获取读卡器心跳时间
   * @return 心跳时间
   * @throws ReaderException 读卡器异常
   */
  @Override
  public int getHeartBeatTime() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(120);
    m.setu8(0x00);
    sendTimeout(timeout, m);
    // Command 120 with the top bit clear asks for the stored value; it comes back as the first
    // payload byte.
    m.readIndex = 4;
    return m.getu8();
  }

  /***
   * 获取读卡器序列号
   * @return 序列号
   * @throws ReaderException 读卡器异常
   */
  @Override
  public String getSerialNO() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(76);
    sendTimeout(timeout, m);
    m.readIndex = 4;
    // The four serial bytes are read big-endian. toHexString drops leading zeros, so 0x00012AB3
    // becomes "12ab3", and a value with the top bit set gives all eight digits.
    int value = m.getu32();
    return Integer.toHexString(value);
  }

  /***
   * 获取回波损耗
   * @return 回波损耗
   * @throws ReaderException 读卡器异常
   */
  @Override
  public int getReturnLoss() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(110);
    // 0x00 with the top bit clear makes command 110 a query rather than a write.
    m.setu8(0x00);
    sendTimeout(timeout, m);
    m.readIndex = 4;
    return m.getu8();
  }

  /***
   * cache模式下 tag_g_len
   * @return 数据长度
   * @throws ReaderException 读卡器异常
   */
  @Override
  public int getCacheTagLength() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(113);
    sendTimeout(timeout, m);
    // The result is the first payload byte of the reply.
    return m.getu8at(4);
  }

  /***
   * cache模式下缓存标签数量
   * @return 标签个数
   * @throws ReaderException 读卡器异常
   */
  @Override
  public int getCacheTagNum() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(116);
    sendTimeout(timeout, m);
    // The tag count is two bytes, big-endian, at the start of the payload.
    return m.getu16at(4);
  }

  @Override
  public int getReadMode() throws ReaderException {
    // Connect calls this, and because of this guard it only asks the reader while the cached mode
    // is 0; once the cache is 1 it throws instead.
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(119);
    // Replies that carry another command byte are dropped until one with 119 arrives.
    sendMessage(timeout, m);
    int cmd = 0;
    do {
      receiveMessage(timeout, m);
      m.readIndex = 2;
      cmd = m.getu8();
    }
    while (119 != cmd);
    int status = m.getu8();
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
    // The mode byte is the first payload byte and replaces the cached value.
    int mode = m.getu8at(4);
    this.readMode = mode;
    return mode;
  }

  @Override
  public int getWritePower() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(122);
    sendTimeout(timeout, m);
    // The result is the first payload byte.
    return m.getu8at(4);
  }

  @Override
  public int getRetryTimes() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(123);
    // 0x00 with the top bit clear makes command 123 a query; setRetryTimes sets that bit to write.
    m.setu8(0x00);
    sendTimeout(timeout, m);
    return m.getu8at(4);
  }

  /**
   * Formats each byte as two upper-case hex digits with no separators. Example: {0x0A, (byte)0xFF}
   * gives "0AFF".
   */
  public  String epcString_test(byte[] epc) {
    StringBuilder sb = new StringBuilder(epc.length * 2);
    for (int i = 0; i < epc.length; i++)
      sb.append(String.format("%02X", epc[i] & 0xFF));
    return sb.toString();
  }

  /** 天线位掩码转换为天线序号 */
  private int antParse(int value) {
    // Only single-bit masks 1, 2, 4 and 8 map to antennas 1–4; zero, combined bits or any other
    // value give 0.
    int ant = 0;
    switch (value) {
      case 1:
        ant = 1;
        break;
      case 2:
        ant = 2;
        break;
      case 4:
        ant = 3;
        break;
      case 8:
        ant = 4;
        break;
    }
    return ant;
  }

  private void tagDataParse(Message m) {
    // Frames whose command and status bytes are 0xEE and 0x28 carry no tag data and are skipped
    // without notifying anyone.
    if (0xEE == m.getu8at(2) && 0x28 == m.getu8at(3)) {
      return;
    }
    // In mode 1 the frame has no count byte, so each report counts as one read.
    int num = 1;
    m.readIndex = 4;
    int ant = antParse(m.getu8());  //天线序号
    // Only mode-0 frames have a read-count byte between the antenna and the EPC length.
    if (readMode == 0x00) {
      num = m.getu8();
    }
    int len = m.getu8();
    byte[] epc =  new byte [len];
    m.getbytes(epc, len);
    int rssi = m.getu8();
    // Every parsed frame reaches the read listeners at once, on the thread that called this
    // method.
    notifyReadListeners(new TagData(ant, num, len, rssi, epc));
  }

  /**
   * Sends inventory command 1 and blocks, turning each reply frame into a read-listener event,
   * until the reader reports status 1 or 2. Status 248 only notifies the exception listeners;
   * status 4 notifies them and is still parsed as tag data; a receive timeout or CRC error throws
   * out of the loop.
   */
  @Override
  public void Inventry(Gen2.InventryValue value, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (value == null) {
      throw new SReaderCommException("\u7b2c\u4e00\u4e2a\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(1);
    m.setu8(value.q);
    m.setu8(value.session);
    if (filter != null) {
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    if (value.isTID == true) {
      m.setu8(value.adrTID);
      m.setu8(value.lenTID);
    }
    if (value.isTarget == true) {
      m.setu8(value.target);
      // Antennas 1–4 become 0x80–0x83; any other number sends 0.
      int ant = 0;
      if (1 == value.ant) {
        ant = 0x80;
      } else if (2 == value.ant) {
        ant = 0x81;
      } else if (3 == value.ant) {
        ant = 0x82;
      } else if (4 == value.ant) {
        ant = 0x83;
      }
      m.setu8(ant);
      m.setu8(value.scanTime);
    }
    // Each reply is read into the same buffer and judged by its status byte at index 3.
    sendMessage(timeout, m);
    while (true) {
      receiveMessage(timeout, m);
      int status = m.getu8at(3);
      if (248 != status) {
        if (1 == status || 2 == status) {  //盘点结束
          return;
        }
        if (4 == status) {
          notifyReaderExceptionListeners(new ReaderCodeException(status));
        }
        tagDataParse(m);
        continue;
      }
      notifyReaderExceptionListeners(new ReaderCodeException(status));
    }
  }

  @Override
  public void Inventry_stop() throws ReaderException {
    // Sends command 147 and reads no reply, so any answer stays on the transport for the next
    // receive.
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(147);
    sendMessage(timeout, m);
  }

  /***
   * 实时模式开始读卡
   */
  @Override
  public void RealTimeReadStart() {
    // At most one real-time reader thread exists; a second call while one is running does nothing.
    if (readThread == null) {
      readThread = new ReadStart();
      readThread.start();
    }
  }

  /***
   * 实时模式下 结束读卡命令
   */
  @Override
  public void RealTimeReadStop() {
    if (readThread != null) {
      // Clearing the flag ends the loop at its next check; the thread is interrupted, there is a
      // fixed 200 ms wait rather than a join, and then the reference is dropped whether or not the
      // thread has finished.
      readThread.setMode(false);
      readThread.interrupt();
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      readThread = null;
    }
  }

  /**
   * Reads one memory area of a tag picked either by its EPC or, when epcData is null, by the
   * filter, and returns the data bytes of the reply.
   */
  @Override
  public byte[] ReadSingleTag(byte[] epcData, Gen2.ReadData readData, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (readData == null) {
      throw new SReaderCommException("ReadData\u4e0d\u80fd\u4e3anull");
    }
    if (epcData == null && filter == null) {
      throw new SReaderCommException("epcData\u4e0efilter\u4e0d\u80fd\u540c\u65f6\u4e3anull");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(2);
    if (epcData != null) {
      // The EPC length is sent in 16-bit words. Example: a 12-byte EPC is sent as 6.
      int len = epcData.length / 2;
      m.setu8(len);
      m.setbytes(epcData);
      m.setu8(readData.bank.rep);
      System.out.println("bank :" + readData.bank.rep);
      m.setu8(readData.wordPtr);
      m.setu8(readData.len);
      // Four zero bytes fill the slot where WriteMemory puts the access password.
      m.setu32(0);
    } else {
      // 0xFF in the EPC-length slot marks the frame as using the filter appended at the end.
      m.setu8(0xff);
      m.setu8(readData.bank.rep);
      m.setu8(readData.wordPtr);
      m.setu8(readData.len);
      m.setu32(0);
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status == 0) {
      // The data length is the length byte minus the command byte, the status byte, the byte at
      // index 1 and the two CRC bytes. Example: a length byte of 13 gives 8 data bytes from index
      // 4.
      int len = m.getu8at(0) - 5;
      m.readIndex = 4;
      byte[] data = new byte[len];
      m.getbytes(data, len);
      return data;
    } else {
      throw new ReaderCodeException(status);
    }
  }

  /**
   * 向标签写数据
   * @param epcData 标签数据
   * @param writeData 写入的数据
   * @param filter 过滤信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void WriteMemory(byte[] epcData, Gen2.WriteData writeData, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (writeData == null) {
      throw new SReaderCommException("writeData\u4e0d\u80fd\u4e3anull");
    }
    if (epcData == null && filter == null) {
      throw new SReaderCommException("epcData\u4e0efilter\u4e0d\u80fd\u540c\u65f6\u4e3anull");
    }
    // WordLen must equal data.length / 2 (integer division); for example 4 words needs 8 data
    // bytes.
    if (writeData.WordLen != writeData.data.length / 2) {
      throw new SReaderCommException("\u4f20\u5165\u957f\u5ea6\u4e0e\u5b9e\u9645\u6570\u636e\u4e0d\u7b26");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(3);
    // The word count comes before the EPC or filter marker, unlike ReadSingleTag.
    m.setu8(writeData.WordLen);
    if (epcData != null) {
      int len = epcData.length / 2;
      m.setu8(len);
      m.setbytes(epcData);
      m.setu8(writeData.bank.rep);
      m.setu8(writeData.WordPtr);
      m.setbytes(writeData.data);
      // The access password goes out as four big-endian bytes.
      m.setu32(writeData.accessPassword);
    } else {
      // Filter form: 0xFF where the EPC length would be, and the select block after the password.
      m.setu8(0xff);
      m.setu8(writeData.bank.rep);
      m.setu8(writeData.WordPtr);
      m.setbytes(writeData.data);
      m.setu32(writeData.accessPassword);
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    System.out.println("m :" + m.writeIndex);
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
  }

  /**
   * 向标签写EPC
   * @param writeData 写入的EPC
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void WriteEPC(Gen2.WriteData writeData) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    // Same word-count rule as WriteMemory: WordLen must equal data.length / 2.
    if (writeData.WordLen != writeData.data.length / 2) {
      throw new SReaderCommException("\u4f20\u5165\u957f\u5ea6\u4e0e\u5b9e\u9645\u6570\u636e\u4e0d\u7b26");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(4);
    m.setu8(writeData.WordLen);
    // Here the password comes before the data, and there is no EPC or filter to pick the tag.
    m.setu32(writeData.accessPassword);
    m.setbytes(writeData.data);
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
  }

  /***
   * 销毁标签
   * @param epcData 标签数据
   * @param killPassword 销毁密码
   * @param filter 过滤信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void KillTag(byte[] epcData, int killPassword, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (epcData == null && filter == null) {
      throw new SReaderCommException("epcData\u4e0efilter\u4e0d\u80fd\u540c\u65f6\u4e3anull");
    }
    // A kill password of 0 is rejected before anything is sent.
    if (killPassword == 0) {
      throw new SReaderCommException("\u9500\u6bc1\u5bc6\u7801\u4e0d\u80fd\u4e3a0");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(5);
    if (epcData != null) {
      int len = epcData.length / 2;
      m.setu8(len);
      m.setbytes(epcData);
      m.setu32(killPassword);
    } else {
      m.setu8(0xff);
      m.setu32(killPassword);
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
  }

  /***
   * 锁定标签部分数据区
   * @param bank 分区
   * @param action 锁定参数
   * @param accessPassword 访问密码
   * @param epcData 标签数据
   * @param filter 过滤信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void LockTag(Gen2.LockBank bank, int action, int accessPassword, byte[] epcData, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (epcData == null && filter == null) {
      throw new SReaderCommException("epcData\u4e0efilter\u4e0d\u80fd\u540c\u65f6\u4e3anull");
    }
    // An access password of 0 is rejected before anything is sent.
    if (accessPassword == 0) {
      throw new SReaderCommException("\u8bbf\u95ee\u5bc6\u7801\u4e0d\u80fd\u4e3a0");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(6);
    if (epcData != null) {
      int len = epcData.length / 2;
      m.setu8(len);
      m.setbytes(epcData);
      m.setu8(bank.rep);
      m.setu8(action);
      m.setu32(accessPassword);
    } else {
      m.setu8(0xff);
      m.setu8(bank.rep);
      m.setu8(action);
      m.setu32(accessPassword);
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
  }

  /**
   * 擦除标签数据区数据
   * @param block 擦除的数据区
   * @param epcData 标签数据
   * @param filter 过滤信息
   * @throws ReaderException 读卡器异常
   */
  @Override
  public void BlockErase(Gen2.BlockErase block, byte[] epcData, Gen2.Select filter) throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    if (epcData == null && filter == null) {
      throw new SReaderCommException("epcData\u4e0efilter\u4e0d\u80fd\u540c\u65f6\u4e3anull");
    }
    if (block == null) {
      throw new SReaderCommException("Gen2.BlockErase\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(7);
    // The same EPC-or-filter layout as the other tag commands, with the block's bank, pointer,
    // length and password.
    if (epcData != null) {
      int len = epcData.length / 2;
      m.setu8(len);
      m.setbytes(epcData);
      m.setu8(block.bank.rep);
      m.setu8(block.wordPtr);
      m.setu8(block.len);
      m.setu32(block.accessPassword);
    } else {
      m.setu8(0xff);
      m.setu8(block.bank.rep);
      m.setu8(block.wordPtr);
      m.setu8(block.len);
      m.setu32(block.accessPassword);
      m.setu8(filter.bank.rep);
      m.setu16(filter.maskAdr);
      m.setu8(filter.maskLen);
      m.setbytes(filter.MaskData);
    }
    sendMessage(timeout, m);
    receiveMessage(timeout, m);
    int status = m.getu8at(3);
    if (status != 0) {
      throw new ReaderCodeException(status);
    }
  }

  /**
   * Command 15 goes through sendTimeout, which treats status 0x01 as success for this command; the
   * antenna byte is returned raw, not mapped through antParse.
   */
  @Override
  public TagData ReadSingleEPC() throws ReaderException {
    if (0x01 == readMode) {
      throw new SReaderCommException("\u5f53\u524d\u8bfb\u5199\u5668\u5c5e\u4e8e\u5b9e\u65f6\u6a21\u5f0f\uff0c\u4e0d\u652f\u6301\u6b64\u547d\u4ee4");
    }
    Message m = new Message();
    m.setu8(0xff);
    m.setu8(15);
    sendTimeout(timeout, m);
    m.readIndex = 4;
    int ant = m.getu8(); //天线号
    int num = m.getu8(); //读取次数
    // A read count of 0 means no tag was seen, and null is returned.
    if (num == 0) {
      return null;
    }
    int len = m.getu8(); //EPC长度
    byte[] epc =new byte[len];
    m.getbytes(epc, len);
    int rssi = m.getu8(); //信号强度
    return new TagData(ant, num, len, rssi, epc);
  }

  /***
   * 实时上报数据读取
   */
  class ReadStart extends Thread {
    /**
     * Read timeout in milliseconds for each frame; a timeout just starts another read.
     */
    int time = 2000;
    boolean isStart = true;
    public void setMode(boolean isStart) {
      this.isStart = isStart;
    }

    @Override
    public void run() {
      // The flag is checked once per loop, so stopping takes up to one read timeout.
      while (isStart) {
        Message m = new Message();
        try {
          receiveMessage(time, m);
          tagDataParse(m);
        } catch (ReaderException e) {
          // Only an exception whose message is exactly "Timeout" keeps the loop going; any other
          // one goes to the exception listeners and ends the thread.
          if(e.getMessage().equals("Timeout")){
            continue;
          }else{
            notifyReaderExceptionListeners(e);
          }
          break;
        }
      }
      System.out.println("SerialReader.ReadStart.run() end");
    }
  }

  @Override
  public void setGPO(int id, int high, int time) throws ReaderException {
    // Native and Android transports have no GPIO channel, so the call throws for them.
    if(st instanceof SerialTransportNative){
      throw new SReaderCommException("\u6b64\u8fde\u63a5\u65b9\u5f0f\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
    }else if(st instanceof SerialTransportAndroid){
      throw new SReaderCommException("\u6b64\u8fde\u63a5\u65b9\u5f0f\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
    }

    // The GPIO channel is opened on demand if no session is open.
    if(_gpio == null){
      init_gpio();
    }

    // Fixed 8-byte frame: 0xFF, 3, command 0xB2, id, level, time and two zero bytes; no CRC is
    // computed for it.
    byte[] data = new byte[8];
    data[0] = (byte)0xFF;
    data[1] = 3; //byte len
    data[2] = (byte)0xB2;
    data[3] = (byte)id;
    data[4] = (byte)high;
    data[5] = (byte)time;
    data[6] = 0;
    data[7] = 0;
    _gpio.sendBytes(8,data,0,1000);

    //如果没有启动线程 释放会话
    if(thread == null){
      // With no listener thread using the channel, the session is closed after each send, so every
      // call opens a new one.
      _gpio.shutdown();
      _gpio = null;
    }
  }

  @Override
  public void Gpi_Listeners_start() throws ReaderException {
    if(st instanceof SerialTransportNative){
      throw new SReaderCommException("\u6b64\u8fde\u63a5\u65b9\u5f0f\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
    }else if(st instanceof SerialTransportAndroid){
      throw new SReaderCommException("\u6b64\u8fde\u63a5\u65b9\u5f0f\u4e0d\u652f\u6301\u6b64\u529f\u80fd");
    }

    //没有初始化通信接口
    if(_gpio == null){
      init_gpio();
    }

    // Starts at most one listener thread, and only once the channel exists.
    if(thread == null && _gpio != null){
      thread = new Receive();
      thread.setStart(true);
      thread.start();
    }
  }

  @Override
  public void Gpi_Listeners_stop() throws ReaderException {
    // The thread is interrupted and given a fixed 20 ms; the interrupt also stops Receive from
    // reporting the error its read then ends with.
    if (thread != null) {
      thread.interrupt();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
      thread = null;
    }
    // Closing and clearing the channel makes the next start or setGPO open a fresh one.
    if(_gpio != null){
      _gpio.shutdown();
      _gpio=null;
    }
  }

  public void ReadTagGPIStart() {
    // Only one GPI tag thread may exist; later calls do nothing until it is stopped.
    if(gpi_thread != null) return;
    gpi_thread = new ReadTagGPI();
    gpi_thread.start();
  }

  public void ReadTagGPIStop() {
    if(gpi_thread != null){
      gpi_thread.setStart(false);
      try {
        // The one-second wait is as long as ReadTagGPI's receive timeout, enough for one pending
        // read to finish.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      gpi_thread = null;
    }
  }

  public class ReadTagGPI  extends Thread {
    boolean isStart = true;
    public void setStart(boolean value){
      isStart = value;
    }
    @Override
    public void run() {
      while(isStart) {
        Message m = new Message();
        try {
          // This reads tag frames from the command transport, not the GPIO channel, with a 1000 ms
          // timeout.
          receiveMessage(1000,m);
          tagDataParse(m);
          continue;
        } catch (ReaderException e) {
          // A timeout restarts the loop; any other exception ends the thread without telling the
          // exception listeners.
          if(e.getMessage().equals("Timeout")){
            continue;
          }
        }
        break;
      }
      System.out.println("SerialReader.ReadTagGPI.run() end");
    }
  }

  /***
   * GPI 状态上报线程
   */
  public class Receive extends Thread{
    boolean isStart = true;
    public void setStart(boolean value){
      isStart = value;
    }
    @Override
    public void run()
    {
      while(isStart)
      {
        try{
          byte[] buffer = new byte[256];
          // Reads one 7-byte GPI frame, waiting up to the shared timeout.
          _gpio.receiveBytes(7,buffer,0,timeout);
          // An id byte of 0 is skipped without notifying anyone.
          if(buffer[3] == 0x00) continue;
          // The id and level are Java bytes with no masking, so values above 127 come out
          // negative.
          int id = buffer[3];
          int high = buffer[4];
          notifyGpioListeners(new Gpio_Info(id,high));
        } catch(Exception e){
          System.out.println(e.getMessage());
          // A timeout only means no GPI change came in. Any other exception ends the thread and
          // is passed to listeners, unless Gpi_Listeners_stop ended it.
          if("Timeout".equals(e.getMessage()))
          {
            continue;
          }
          if(!isInterrupted())
          {
            notifyReaderExceptionListeners(e);
          }
          break;
        }
      }
      System.out.println("gpi \u7ebf\u7a0b\u9000\u51fa");
      // Clearing the outer field lets Gpi_Listeners_start create a new thread later.
      thread = null;
    }
  }

  /***
   * 数据缓存
   */
  static class Message {
    /**
     * A 256-byte buffer used both to build a request and to hold the reply that overwrites it.
     */
    byte[] data;
    /**
     * Next write position; it starts at 1 because index 0 is kept for the length byte that
     * sendMessage fills in.
     */
    int writeIndex;
    /**
     * Next read position; callers set it explicitly, usually to 3 or 4, before reading a reply.
     */
    int readIndex;
    Message() {
      this(256);
    }
    Message(int size) {
      data = new byte[size];
      writeIndex = 1;
    }
    void setu8(int val) {
      data[writeIndex++] = (byte)(val & 0xff);
    }
    void setu16(int val) {
      // Multi-byte values are written big-endian, high byte first.
      data[writeIndex++] = (byte)((val >> 8) & 0xFF);
      data[writeIndex++] = (byte)((val >> 0) & 0xFF);
    }
    void setu32(int val) {
      data[writeIndex++] = (byte)((val >> 24) & 0xFF);
      data[writeIndex++] = (byte)((val >> 16) & 0xFF);
      data[writeIndex++] = (byte)((val >> 8) & 0xFF);
      data[writeIndex++] = (byte)((val >> 0) & 0xFF);
    }
    void setbytes(byte[] array) {
      // A null array writes nothing and leaves writeIndex unchanged.
      if (array != null)
        setbytes(array, 0, array.length);
    }
    void setbytes(byte[] array, int start, int length) {
      // No bounds check is made beyond System.arraycopy's own, which throws if the 256-byte buffer
      // would overflow.
      System.arraycopy(array, start, data, writeIndex, length);
      writeIndex += length;
    }
    int getu8() {
      // The read position advances by one byte for each call.
      return getu8at(readIndex++);
    }
    int getu16() {
      int val = getu16at(readIndex);
      readIndex += 2;
      return val;
    }
    short gets16() {
      short val = (short) getu16at(readIndex);
      readIndex += 2;
      return val;
    }
    int getu24()
    {
      int val = getu24at(readIndex);
      readIndex += 3;
      return val;
    }
    int getu32()
    {
      int val = getu32at(readIndex);
      readIndex += 4;
      return val;
    }
    void getbytes(byte[] destination, int length)
    {
      // This copies length bytes from the read position and then moves the position past them.
      System.arraycopy(data, readIndex, destination, 0, length);
      readIndex += length;
    }
    int getu8at(int offset) {
      // Returns the byte as an unsigned value from 0 to 255.
      return data[offset] & 0xFF;
    }
    int getu16at(int offset) {
      // Reads two bytes big-endian, matching setu16. Example: bytes 0x01 0x2C give 300.
      return ((data[offset] & 0xFF) << 8) | ((data[offset + 1] & 0xFF) << 0);
    }
    int getu24at(int offset)
    {
      return ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 0);
    }
    int getu32at(int offset)
    {
      return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 3] & 0xFF) << 0);
    }
  }
}
