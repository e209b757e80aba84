/*
 * Fetches an ad configuration, a switch flag, a version number and images from a per-game folder
 * on a remote server, caches the files in the app's private "wui" directory, and exposes the
 * results as public fields. The constructor starts two background DownloadThread jobs, one for the
 * switch and one for the version; each job posts its results to mHandler, which moves handling to
 * the UI thread and chains the next step. A received version downloads cfg.json, a parsed config
 * starts the image downloads, and each image message fills builtInImg or a slot of imgs. A failed
 * config, or a full image set, sets bIoEnd; a full set whose built-in image came from the network
 * also saves the new version to version.txt. Every message carries the outcome in arg1 (1 success,
 * 0 failure), the job kind in arg2, and in obj a HashMap from URL to the downloaded File or bytes.
 */
package com.elvilia.adsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetFileIO {
    /**
     * Job kinds, carried in a message's arg2 so the handler knows which request a result belongs
     * to.
     */
    static int VERSION_GET = 0;
    static int CFG_GET = 1;
    static int RES_GET = 2;
    static int UPDATE_END = 3;
    static int SWITCH_GET = 5;
    /**
     * Values for Message.what: WRITE_TO_FILE for jobs that save to disk, GET_DATA for jobs that
     * return raw bytes; handleMessage branches on arg1 and arg2 only.
     */
    static int WRITE_TO_FILE = 111;
    static int GET_DATA = 222;
    /**
     * Method name that makes a DownloadThread keep the response body in memory instead of saving
     * it; compared with equals against kDownloadRes2Wdir.
     */
    final public static String kHttpConn = "httpConn";

    public String localVersion;
    /**
     * Version text received from the server; written to version.txt only after a complete resource
     * set.
     */
    public String newVersion;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs NetFileIO, and that thread needs a Looper. Worker threads only post here, so
     * imgs, builtInImg and curSwitch are written only on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {       //调用    sendToTarget();后将运行   此方法

            Log.d("xxx",msg.arg1+" "+msg.arg2+" "+msg.obj);
            activity.runOnUiThread(new Runnable() { //涉及UI操作时要放在此处
                @Override
                public void run() {
                    // arg1 0 means the job gave up on this URL after its retries; obj is still the
                    // URL map, with a null value.
                    if(msg.arg1==0){    //网络IO错误
                        String info = "网络IO失败";
                        if(msg.arg2==VERSION_GET){
                            info = "版本检查失败";
                        }else if(msg.arg2==CFG_GET){
                            info = "配置文件获取失败";
                            // A config failure ends loading: the switch is forced off and bIoEnd
                            // is set so callers stop waiting.
                            curSwitch = "0";
                            ioEnd();
                        }
                        else if(msg.arg2==RES_GET){
                            info = "部分资源更新失败";
                            // A failed image still goes through loadNetImage, where the null File
                            // puts defImg into the matching slot.
                            loadNetImage(msg.obj);
                        }
                        else if(msg.arg2==SWITCH_GET){
                            info = "标签更新失败";
                            curSwitch = "0";
                        }
                        // Switch failures are silent; every other failure shows its message.
                        if(msg.arg2!=SWITCH_GET) Toast.makeText(activity,info,Toast.LENGTH_SHORT).show();

                    }
                    else if(msg.arg1==2){
                        if(msg.arg2==RES_GET){

                        }
                    }
                    else { //成功情况:msg.arg1==1
                        if(msg.arg2==SWITCH_GET){
                            HashMap<String,byte[]> hashMap = (HashMap)msg.obj;
                            // Each result map holds one entry, so the first value is the switch
                            // response body, decoded with the platform charset.
                            curSwitch = new String(hashMap.values().iterator().next());
                        }
                        else if(msg.arg2==VERSION_GET) {
                            HashMap<String,byte[]> hashMap = (HashMap)msg.obj;
                            newVersion = new String(hashMap.values().iterator().next());
                            versionUpdate();
                        }
                        else if(msg.arg2==CFG_GET){
                            HashMap<String,File> hashMap = (HashMap)msg.obj;
                            // The value is the saved cfg.json File; it is non-null here because a
                            // null download counts as a failure.
                            downloadRes(hashMap.values().iterator().next());
                        }
                        else if(msg.arg2==RES_GET){
                            loadNetImage(msg.obj);

                            // Completion check: the set is done only when builtInImg and every
                            // imgs slot are non-null, and the version is written only if
                            // builtInImg is not defImg. Example with two image URLs: after the
                            // built-in and first image messages imgs[1] is still null, so nothing
                            // happens; the next message fills it and ioEnd runs. Slots holding the
                            // defImg fallback count as loaded.
                            boolean allLoaded = true;
                            boolean write;//是否写入新版本号
                            if(builtInImg!=null){
                                write = builtInImg!=defImg;
                            }else{
                                write = false;
                                allLoaded = false;
                            }
                            if(allLoaded){
                                for(int i=0;i<imgs.length;i++){
                                    if(imgs[i]==null){
                                        if(builtInImg==defImg){
                                            write = false;
                                        }
                                        allLoaded = false;
                                        break;
                                    }
                                }
                            }
                            if(allLoaded){
                                if(write){
                                    //写入version.txt
                                    writeData2File(activity.getDir(wdir, Context.MODE_PRIVATE).getPath()+File.separator,FN_VER,newVersion.getBytes());
                                    // Keeps localVersion in step with what is now on disk.
                                    localVersion = newVersion;
                                }
                                ioEnd();
                            }
                        }
                    }
                }
            });
            super.handleMessage(msg);
        }
    };

    public Activity activity;
    public String gameid = "";

    /**
     * Base of every remote path: base, then gameid, then "/" and the file name.
     */
    public static String url = "https://cdn.example/juzhen/";
    /**
     * Name passed to getDir; cfg.json, version.txt and all images share this private directory.
     */
    final public static String wdir = "wui";
    final public static String kDownloadRes2Wdir = "downloadRes2Wdir";
    public static final String FN_CFG = "cfg.json";
    public static final String FN_SWITCH = "switch.cfg";
    public static final String FN_VER = "version.txt";
    /**
     * 以下是外部需要获取的数据和标记
     */
    public boolean bIoEnd;
    public String cfgUrl;
    public String versionUrl;
    public String switchUrl;
    public String bulitInH5Url;
    public String[] h5Urls;
    public int type = -1;

    /**
     * Allocated by parseCfg with the same length as imgUrls; a slot gets defImg when its download
     * fails.
     */
    public Bitmap[] imgs;//与imgUrls一一对应
    public String[] imgUrls;//图片地址，不包括内置图
    public Bitmap  builtInImg;
    public String  builtInImgUrl;//内置图的地址

    /**
     * Fallback bitmap for any image whose download failed; reference comparison with it tells
     * whether the built-in image came from the network.
     */
    private Bitmap defImg;
    public Bitmap balloonImg;

    public int devW;
    public int devH;
    public boolean move;
    public double defX;
    public double defY;

    /**
     * Set to 0 once a version string arrives; that is the only write in this class.
     */
    public volatile int resIOResult = -1;

    public static final int conTimeout = 3000;//连接超时

    /**
     * Switch body as text; stays "0" until the switch download succeeds, and is set back to "0"
     * when the switch or config job fails.
     */
    public String curSwitch = "0";

    /**
     * 更新：启动时自动更新，
     * 不用手动update
     */
    public void update(){

    }

    /**
     * The config URL gets a millisecond timestamp query, so each instance asks for a fresh copy;
     * the saved file drops the query and is still named cfg.json. The switch and version jobs run
     * on separate threads, so their replies can arrive in either order.
     */
    public NetFileIO(Activity activity, String gameid){
        this.activity = activity;
        this.gameid = gameid;
        cfgUrl = url+gameid+"/"+FN_CFG+"?t="+System.currentTimeMillis();
        switchUrl = url+gameid+"/"+FN_SWITCH;
        versionUrl = url+gameid+"/"+FN_VER;
        Log.d("qyg",versionUrl);

        defImg = BitmapFactory.decodeResource(activity.getResources(),R.drawable.little_monk);
        balloonImg = BitmapFactory.decodeResource(activity.getResources(),R.drawable.q);

        getSwitch();
        getVersion();
    }

    /**
     * Sets the flag callers poll; reached on config failure or when the full image set is present.
     */
    private void ioEnd(){
        bIoEnd = true;
        Log.d("qyg","数据加载完成");
    }
    public void getVersion(){
        new DownloadThread(VERSION_GET,kHttpConn,versionUrl,mHandler).start();
    }

    /**
     * Runs on each version success and downloads the config whatever the version value is.
     */
    private void versionUpdate(){
        resIOResult = 0;
        downloadCfg();
    }

    /**
     * @return 网络版本号与本地版本号之差
     */
    private int checkVersion(){
        // Difference of the two versions as integers: server "5" and local "3" give 2; with no
        // version.txt the local value is "-1", so server "5" gives 6. Integer.valueOf throws
        // NumberFormatException on non-numeric text, including a trailing newline.
        localVersion = getLocalVersion();
        return Integer.valueOf(newVersion)-Integer.valueOf(localVersion);
    }

    public void getSwitch(){
        new DownloadThread(SWITCH_GET,kHttpConn,switchUrl,mHandler).start();
    }


    /**
     * Reads version.txt from the cache directory; returns "-1" when that file does not exist.
     */
    private String getLocalVersion(){
        String ver = "-1";
        byte[] b = readDataFromFile(activity.getDir(wdir, Context.MODE_PRIVATE).getPath()+File.separator,FN_VER);
        if(b!=null) ver = new String(b);
        return ver;
    }

    /**
     * Fills the config fields and bitmaps from files cached by an earlier run, without network
     * access. Returns right after parsing if no cached config set imgUrls.
     */
    public void loadLocalRes(){
        String path = activity.getDir(wdir, Context.MODE_PRIVATE).getPath()+File.separator;
        File file = new File(path+FN_CFG);
        if(file.exists()) parseCfg(file);
        if(imgUrls==null) return;   //没有可用的本地配置
        {
            int i = builtInImgUrl.lastIndexOf("/");
            String qName = builtInImgUrl.substring(i+1).split("\\?")[0];
            File f = new File(path+qName);
            if(f.exists()) builtInImg = loadImgFromFile(f);
            else Log.v(null,"builtInImg load local failed");

        }
        for(int j=0;j<imgUrls.length;j++){
            int i = imgUrls[j].lastIndexOf("/");
            String n = imgUrls[j].substring(i+1).split("\\?")[0];
            File f = new File(path+n);
            if(f.exists()) imgs[j] = loadImgFromFile(f);
            else Log.v(null,"imgUrls load local failed");
        }
    }

    private static byte[] httpConn(String urlPath){
        return httpConn(urlPath,"GET");
    }
    /**
     * Reads the whole body into memory in 512-byte chunks and returns it only for HTTP 200. Any
     * other status, or any exception such as a bad URL, a timeout or an I/O error, yields null,
     * which DownloadThread treats as a failed attempt. Only the connect timeout of 3000 ms is set.
     */
    private static byte[] httpConn(String urlPath, String method){
        byte[] bytes = null;
        try{
            URL url = new URL(urlPath);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(conTimeout);
            urlc.setRequestMethod(method);
            int code = urlc.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                InputStream inputStream = urlc.getInputStream();
                ByteArrayOutputStream bab = new ByteArrayOutputStream();
                byte[] b2 = new byte[512];
                int n = 0;
                while((n = inputStream.read(b2))!=-1){
                    bab.write(b2,0,n);
                }
                inputStream.close();
                bab.close();
                urlc.disconnect();
                bytes = bab.toByteArray();
            }else{
                Log.v(null,"url connection error");
            }
        }catch (Exception e){
            Log.d("xxx","下载错误");
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Saves the download in the cache directory under its last path segment with the query
     * removed, overwriting a file of that name. Returns null when the download or the write
     * produced no file.
     */
    private File downloadRes2WDir(String urlPath){
        String fileName = urlPath.substring(urlPath.lastIndexOf("/")+1).split("\\?")[0];
        byte[] b = httpConn(urlPath);

        if(b!=null){
            String dir = activity.getDir(wdir, Context.MODE_PRIVATE).getPath()+File.separator;
            File newF = writeData2File(dir,fileName,b);
            if(newF!=null&&newF.exists()){
                return newF;
            }
            else return null;
        }
        else return null;
    }

    private void downloadCfg(){
        new DownloadThread(CFG_GET,kDownloadRes2Wdir,cfgUrl,mHandler).start();
    }

    /**
     * Reads the file with one read sized by available() and sets the public fields in order. A
     * missing or wrongly typed key throws; the exception is caught here, so fields set before that
     * key keep their new values and later ones, including imgUrls, keep their old ones.
     */
    private void parseCfg(File file){
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            int len = fileInputStream.available();
            byte[] data = new byte[len];
            fileInputStream.read(data);
            fileInputStream.close();
            JSONObject json = new JSONObject(new String(data));
            type = json.getInt("type");
            devW = json.getInt("developScreenWidth");
            devH = json.getInt("developScreenHeight");
            move = json.getBoolean("floatMove");
            defX = json.getDouble("defX");
            defY = json.getDouble("defY");
            bulitInH5Url = json.getString("builtInUrl");

            builtInImgUrl = json.getString("builtInImgUrl");

            JSONArray urls = json.getJSONArray("urls");
            h5Urls = new String[urls.length()];
            for(int i=0;i<h5Urls.length;i++){
                h5Urls[i] = urls.getString(i);
            }
            JSONArray imgs = json.getJSONArray("imgs");
            imgUrls = new String[imgs.length()];
            for(int i=0;i<imgUrls.length;i++){
                imgUrls[i] = imgs.getString(i);
            }
            // A fresh bitmap array of the same length, which drops bitmaps loaded earlier, for
            // example by loadLocalRes.
            this.imgs = new Bitmap[imgs.length()];


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. Builds the download list with the built-in image first;
     * DownloadThread handles the list in order, so the built-in image's message arrives first,
     * which loadNetImage relies on.
     */
    private void downloadRes(final File f){
        parseCfg(f);
        if(imgUrls==null){  //配置文件无法解析，同获取失败
            // Posts a config failure so the handler ends loading just as for a failed download;
            // obj is null, and the failure branch for CFG_GET never reads it.
            mHandler.obtainMessage(WRITE_TO_FILE,0,CFG_GET).sendToTarget();
            return;
        }

        String[] resUrls = new String[imgUrls.length+1];
        resUrls[0] = builtInImgUrl;
        for(int i = 1;i<resUrls.length;i++){
            resUrls[i] = imgUrls[i-1];
        }
        new DownloadThread(RES_GET,kDownloadRes2Wdir,resUrls,mHandler).start();
    }

    /**
     * Returns null when the file cannot be opened or decoded.
     */
    private Bitmap loadImgFromFile(File file){
        Bitmap bitmap = null;
        try{
            FileInputStream fileInputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Walks every value of a JSON object or array recursively; scalar values end the descent.
     */
    private static void parseJson(Object object){
        try{
            if(object instanceof JSONObject){
                JSONObject jsonObject = (JSONObject) object;
                Iterator iterator = jsonObject.keys();
                while(iterator.hasNext()){
                    Object v = jsonObject.get((String) iterator.next());
                    parseJson(v);
                }
            }else if(object instanceof JSONArray){
                JSONArray jsonArray = (JSONArray)object;
                for(int i=0;i<jsonArray.length();i++){
                    parseJson(jsonArray.get(i));
                }
            }else if( object instanceof String||object instanceof Integer||object instanceof Float||object instanceof Double){
                //基本类型的值无需继续处理
            }else if(object instanceof Boolean){
                //布尔值无需继续处理
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static void parseJson(String jsonString){
        try {
            parseJson(new JSONObject(jsonString));
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Routes one downloaded image by its URL. Until builtInImg is set, only the built-in URL is
     * accepted; after that, the first still-empty imgs slot with an equal URL gets the bitmap, so
     * repeated URLs fill their slots one after another. A null or missing File gives defImg
     * instead.
     */
    private void loadNetImage(final Object msg){   //加载网络获取的图片到相关Bitmap



        HashMap<String,File> hashMap = (HashMap)msg;

        final String imageUrl = hashMap.keySet().iterator().next();
        File file = hashMap.values().iterator().next();




        if(builtInImg!=null){

            for(int i=0;i<imgUrls.length;i++) {
                if(imgs[i]!=null){
                    continue;
                }
                if(imgUrls[i].equals(imageUrl)){
                    if(file!=null&&file.exists()){
                        imgs[i] = loadImgFromFile(file);
                    }else{
                        imgs[i] = defImg;
                    }
                    break;
                }
            }
        }else{
            if(imageUrl.equals(builtInImgUrl)){
                if(file!=null&&file.exists()){
                    builtInImg = loadImgFromFile(file);
                }else{
                    builtInImg = defImg;
                }
            }
        }



    }

    /**
     * 读取指定文件的全部内容
     * @param dir 路径，以/结尾
     * @param fileName FN 文件名
     * @return 数据，文件不存在时为null
     */
    private static byte[] readDataFromFile(String dir, String fileName){
        byte[] data = null;
        try{
            File file = new File(dir+fileName);
            if(file.exists()){
                FileInputStream fileInputStream = new FileInputStream(file);
                // available() is taken as the full file length, and one read fills the array.
                int len = fileInputStream.available();
                data = new byte[len];
                fileInputStream.read(data);
                fileInputStream.close();
            }else{
                Log.e(null,fileName+" not exists");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }



    /**
     * 创建文件到指定路径若不存在 写入字节流data
     *
     * @param dir       路径
     * @param fileName  文件名
     * @param data      内容的字节流
     * @return
     */
    private static File writeData2File(String dir, String fileName, byte[] data) {
        // Creates the parent folders and the file, then writes data over any old content. Returns
        // the File once it is created, even if the write then threw; returns null when creating it
        // failed.
        File file = null;
        OutputStream outputStream = null;
        try {
            creatDir(dir);
            file = creatFile(dir + fileName);
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // outputStream is still null if opening failed; the resulting exception is caught
                // right here.
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    private static void creatDir(String path) {
        // Precondition: path ends with "/". Creates each prefix that ends before a slash,
        // shallowest first, so each mkdir finds its parent in place. Example: "/a/b/" creates
        // "/a", then "/a/b", and i then equals the length, which ends the loop. Without the
        // trailing slash indexOf returns -1 and substring throws.
        int i = 1;
        while (i>0 && i<path.length()) {
            String tempPath = path.substring(0, path.indexOf("/", i));
            i = path.indexOf("/", i);
            i+=1;
            if (!isFileExist(tempPath)) new File(tempPath).mkdir();
        }
    }

    /**
     * Returns the File whether or not it already existed; null only if createNewFile threw.
     */
    private static File creatFile(String path) {
        try {
            File file = new File(path);
            file.createNewFile();
            return file;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    private static boolean isFileExist(String path) {
        return  new File(path).exists();
    }

    /**
     * Downloads a list of URLs one by one on its own Thread and posts one message per URL. curInd,
     * tryTimes and stop are never reset, so an instance serves one start.
     */
    private class DownloadThread implements Runnable{
        int kind;
        /**
         * Attempts per URL before its failure is reported.
         */
        int tryTimesMax = 3;
        int tryTimes = 0;
        private int curInd;
        boolean stop = false;

        String[] urls;
        String url;
        String method;
        Handler handler;

        public DownloadThread(int kind, String method, String url, Handler handler){
            this.kind = kind;
            this.method = method;
            urls = new String[1];
            urls[0] = url;
            this.url = url;
            this.handler = handler;
            curInd = 0;
        }
        public DownloadThread(int kind, String method, String[] urls, Handler handler){
            this.kind = kind;
            this.method = method;
            this.urls = urls;
            this.handler = handler;
            curInd = 0;
        }

        public void start(){
            new Thread(this).start();
        }
        private void sendMsg(int what,int arg1, int arg2, Object obj){
            if(handler!=null){
                Message message = handler.obtainMessage();
                message.what = what;
                message.arg1 = arg1;
                message.arg2 = arg2;
                message.obj = obj;
                message.sendToTarget();
            }
        }
        /**
         * Puts the outcome in arg1 (1 or 0) and the job kind in arg2.
         */
        private void sendResult(boolean success, Object obj){
            int hasRes = success?1:0;
            int what = method.equals(kDownloadRes2Wdir)?WRITE_TO_FILE:GET_DATA;
            sendMsg(what,hasRes,kind,obj);
        }

        private File download(String url){
            File file = null;
            if(url!=null) {
                file = downloadRes2WDir(url);
            }
            return file;
        }
        private byte[] getData(String url){
            return httpConn(url);
        }

        /**
         * A failed attempt retries the same URL at once, with no delay. Example with two URLs
         * where the first keeps failing: attempts 1 and 2 send nothing, attempt 3 sends arg1 0,
         * then the second URL is tried. A success resets tryTimes, and the loop stops after the
         * last URL, so each URL yields exactly one message.
         */
        private void downloadAll(){
            while(!stop){
                HashMap<String,Object> hashMap = new HashMap<>();
                boolean success = true;
                Object obj = null;
                String url = urls[curInd];
                if(method.equals(kDownloadRes2Wdir)){
                    obj = download(url);
                    if(obj==null){
                        success = false;
                    }
                } else if(method.equals(kHttpConn)) {
                    obj = getData(url);
                    if(obj==null){
                        success = false;
                    }
                }
                // The value may be null; receivers take the URL from the key.
                hashMap.put(url,obj);

                if(success){  //success---msg----next
                    sendResult(success,hashMap);
                    curInd++;
                    tryTimes = 0;
                    if(curInd>urls.length-1){   //over
                        stop = true;
                    }
                }else{  //failure---retry, msg----next after tryTimesMax
                    tryTimes++;
                    if(tryTimes>=tryTimesMax){
                        sendResult(success,hashMap);
                        curInd++;
                        tryTimes = 0;
                        if(curInd>urls.length-1){   //over
                            stop = true;
                        }
                    }
                }
            }
        }




        @Override
        public void run() {
            downloadAll();
        }
    }
}
