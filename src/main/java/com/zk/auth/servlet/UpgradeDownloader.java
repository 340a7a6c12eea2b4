/*
 * Implements a WebSocket endpoint at `/downfile` that downloads an upgrade package on request. On
 * an "upgradewar" message, it first polls the remote upgrade server until the package exists. It
 * then streams the package into a `.tmp` file, resuming from that file's current size, and sends
 * progress text to the client. When the download completes, the file is renamed to `upgrade.war`
 * and its path is written to a registry value. A later "closeAndUpgrade" message tells the server
 * the download finished and sets a registry value that marks the upgrade for execution.
 */
package com.zk.auth.servlet;

import com.zk.common.net.http.HttpUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.RegKeyManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 升级包下载类，new File 使用linux分割符，运行窗口使用windown分割符
 */
@ServerEndpoint("/downfile")
public class UpgradeDownloader {

	private static Logger logger=Logger.getLogger(UpgradeDownloader.class);
	
	/**
	 * Holds the connection for the current download; `downFile` assigns it and its finally block
	 * disconnects it.
	 */
	private HttpURLConnection connection = null;
	/**
	 * Static, so it is shared by every session. `onOpen` resets it, and the download loop stops
	 * after the chunk in which it becomes true.
	 */
	public static boolean pause = false;
	
	@OnOpen
	public  void onOpen(Session session) {
		pause=false;
	}

	//获取系统部署路径下的升级包目录
	public static String getDownloadpath() {
		// Reads `Security_installpath` from the registry's system environment key. It swaps
		// backslashes for slashes, appends `/UpdatePack/`, and lowercases the whole path; for
		// example, `C:\App` becomes `c:/app/updatepack/`. It returns null if the query fails.
		RegKeyManagerUtil rgm=new RegKeyManagerUtil();
		try {
			rgm.query("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "Security_installpath");
			return (rgm.getValue().replace("\\", "/")+"/UpdatePack/").toLowerCase();
		} catch (Exception e) {
			logger.error(PageUtil.i18n("${auth_upgrade_getinsterror}"),e);
			return null;
		}
	}

	public static void main(String[] args) {
		System.out.println(getDownloadpath());
	}
			
	/**
	 * 下载文件
	 * @param urlStr
	 * @param localPath
	 * @param params 必须包含 下载文件的远程路径path
	 */
	private boolean downFile(String localPath,String urlStr,Map<String,String> params,Session session){
		File tmpFile = null;// 文件 
		URL url = null;// 网络链接 
		long lengthTotal=0;//数据总大小  
		long startTime=0;//开始统计时间
		long lengthPer = 0;//单位时间下载量
		long lengthSum = 0;//累计下载
		long startPos = 0;//断点续传，已经下载的数据量
		InputStream is=null;//输入数据流
		FileOutputStream fos=null;
		int len=0;
		byte[] bytes = new byte[1024];
		if(params ==null)
			params= new HashMap<>();
		//下载路径为 下载包路径
		tmpFile=new File(localPath+"/"+params.get("path").substring
				(params.get("path").replace("\\", "/").lastIndexOf("/"))+".tmp");
		// The resume offset is the size of the partial `.tmp` file. The file name is the last
		// segment of `path`, including its leading slash, plus `.tmp`.
		startPos=tmpFile.exists()? tmpFile.length():0;
		//断点续传，接口端需要进行断点续传文件判断
		params.put("startPos", startPos+"");
		try {
			// Builds a query string from every parameter and then strips the trailing separator.
			// Because `startPos` is always put into the map, the character removed is always an
			// "&".
			urlStr+="?";
			for(Map.Entry<String, String> entry:params.entrySet())
				 urlStr+=entry.getKey()+"="+URLEncoder.encode(entry.getValue(),"utf-8")+"&";
			urlStr= urlStr.substring(0, urlStr.length() - 1);
			url = new URL(urlStr);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(60*1000);//60秒
			int resStatus=connection.getResponseCode();
			// Any status other than 200 makes the method return false without touching the file.
			if(resStatus == HttpURLConnection.HTTP_OK){
				// The expected total is the server's reported length plus `startPos`, which treats
				// the response body as only the bytes after the resume offset.
				lengthTotal=connection.getContentLengthLong()+startPos;
				//开始统计下载速度
				startTime=System.currentTimeMillis();
				is=connection.getInputStream();
				fos=new FileOutputStream(tmpFile, true);
				while((len=is.read(bytes))>0) {
					lengthSum+=len;
					lengthPer+=len;
					// Sends progress at most about once per second, e.g. `downprocess;50.0%;2.0
					// Mb/s`. Integer division happens before the multiply by 1000: 2097152 bytes
					// over 1000 ms gives 2097000 bytes/s, which prints as 2.0 Mb.
					if(System.currentTimeMillis()-startTime>1000){
						session.getBasicRemote().sendText(String.format("downprocess;%.1f%%;"
								, (lengthSum+startPos)*100.0/lengthTotal)
								+getByteLen(lengthPer/(System.currentTimeMillis()-startTime)*1000)+"/s");
						startTime=System.currentTimeMillis();
						lengthPer=0;
					}
					fos.write(bytes,0,len);
					// The chunk is written before the pause check, so the partial `.tmp` keeps
					// everything received and a later request resumes from there.
					if(pause){
						session.close();
						break;
					}
					if((lengthSum+startPos)==lengthTotal)
						break;
				}
				is.close();
				fos.close();
				connection.disconnect();
				// Only a byte count equal to the total finishes the download. A pause or a short
				// stream leaves the `.tmp` in place and still returns true.
				if((lengthSum+startPos)==lengthTotal){
					session.getBasicRemote().sendText("downfinish#"+tmpFile.length());
					// Any existing `upgrade.war` in the same directory is deleted first, so the
					// rename can take its name.
					File warFile=new File(tmpFile.getParentFile().getPath()+"/upgrade.war");
					if(warFile.exists()) warFile.delete();
					tmpFile.renameTo(warFile);
					//设置环境变量升级包地址
					RegKeyManagerUtil rkutil=new RegKeyManagerUtil();
					// Replaces the `upgradewarpath` registry value with the new war path, using
					// forward slashes.
					rkutil.delete("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control" +
							"\\Session Manager\\Environment","upgradewarpath");
					rkutil.add("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control" +
							"\\Session Manager\\Environment","upgradewarpath","REG_SZ",warFile.getPath().replace("\\", "/"));
				}
			}else
				return false;
		} catch (Exception e) {
			logger.error(PageUtil.i18n("${auth_upgrade_downloaderror}"),e);
			return false;
		} finally {
			// `closeQuietly` tolerates streams that are null or were already closed above.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fos);
			if(connection!=null)
				connection.disconnect();
		}
		return true;
	}

	/**
	 * Values above 1 MiB print as Mb, otherwise as Kb; for example, 512000 prints "500.0 Kb".
	 */
	private String getByteLen(Long bytes){
		if(bytes>1024*1024)
			return String.format("%.1f Mb", bytes/1024.0/1024.0);
		return String.format("%.1f Kb", bytes/1024.0);
	}

	/**
	 * Posts the parameters to the server's `isExistWarFile` action. While the reply is "false", it
	 * sends four "creating" messages, one immediately and three more one second apart, then calls
	 * itself again; any other reply returns. Starting from count 0, the messages carry 0, 1, 2, 3
	 * and the next call starts at 4.
	 */
	private void isWarFinish(Map<String,String> params,Session session,int count) throws IOException{
		String remotePath = PropertiesUtil.getValue("system.upgradeURL") + "/upgradeOnlineAction!isExistWarFile.do";
		String respContent = HttpUtil.post(remotePath, params);
		if (respContent.equals("false")) {// 判断升级包是否已经生成
			session.getBasicRemote().sendText(PageUtil.i18n("${auth_upgrade_creating}")+ (count++));
			try {
				int i=0;
				while(i<3){
					Thread.sleep(1000);
					session.getBasicRemote().sendText(PageUtil.i18n("${auth_upgrade_creating}")+ (count++));
					i++;
				}
			} catch (InterruptedException e) {
				logger.error(e);
			}
			isWarFinish(params, session, count);
		}
	}
	@OnMessage
	public void receiveMessage(String message,Session session) throws Exception {
		// Expected form is `upgradewar#<path>#<size>`. For example, `upgradewar#/pkg/a.war#1024`
		// gives path `/pkg/a.war`, size 1024 and filename `/a.war`.
		if(message.startsWith("upgradewar")){
			String [] messages=message.split("#");
			Map<String,String> params=new HashMap<String, String>();
			params.put("path", messages[1]);
			params.put("size", messages[2]);
			params.put("filename", messages[1].substring(messages[1].lastIndexOf("/")));
			String localpath=getDownloadpath();
			//判断新升级包是否已经生成
			isWarFinish(params, session, 0);
			session.getBasicRemote().sendText("info;"+PageUtil.i18n("${auth_upgrade_startdownload}"));
			logger.info(PageUtil.i18n("${auth_upgrade_startdownload}"));
			// Any failure reported by `downFile` is sent to the client as an "error;" message.
			if(!downFile(localpath, PropertiesUtil.getValue("system.upgradeURL") + "/upgradeOnlineAction!downloadUpgradeWar.do",params, session))
				session.getBasicRemote().sendText("error;"+PageUtil.i18n("${auth_upgrade_downloaderror}"));
		}else if(message.startsWith("close")){
			//下载升级包完成，修改升级包状态
			if(message.startsWith("closeAndUpgrade")){
				//更新远程升级包状态
				String path=message.substring(message.indexOf("#")+1);
				// Reports the finished path to the server and sets the `execupgrade` registry
				// value to "true". Any message starting with "close" gets a "close" reply;
				// messages that match neither prefix are echoed back.
				Map<String,String> params=new HashMap<>();
				params.put("path", path);
				String reqURL=PropertiesUtil.getValue("system.upgradeURL") + "/upgradeOnlineAction!downloadFinish.do";
				HttpUtil.post(reqURL, params);
				//设置下次重启执行升级
				RegKeyManagerUtil rkutil=new RegKeyManagerUtil();
				rkutil.delete("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control"
						+ "\\Session Manager\\Environment","execupgrade");
				rkutil.add("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control"
						+ "\\Session Manager\\Environment","execupgrade","REG_SZ","true");
			}
			session.getBasicRemote().sendText("close");
		}else
			session.getBasicRemote().sendText(message);
	}
	
}
