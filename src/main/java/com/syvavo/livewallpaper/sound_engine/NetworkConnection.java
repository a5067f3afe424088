/*
 * Downloads purchased content over HTTP and saves it as preview files. downloadAssets is the entry
 * point. For a tone it first asks the tones server for a temporary URL and then makes one
 * download. For a live wallpaper it downloads each individual image from a fixed prefix in turn.
 * Each download goes through downloadAssetsWorker, which streams the response into a temporary
 * file using getFileFromStream, copies that file to the final preview path, and always removes the
 * temporary file. The listener receives progress during the stream and exactly one finished call
 * per successful or failed item, except when the device is offline.
 */
package com.syvavo.livewallpaper.sound_engine;

import android.util.Log;

import com.syvavo.livewallpaper.marvel_avengers.CharacterStorefrontItem;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.tools.Installation;
import com.syvavo.livewallpaper.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConnection {
    
    private static final String LOGTAG = Prefs.createLogtag("!!!NetworkConnection!!!");
    
    /**
     * Tones endpoint. It takes a JSON body and answers with JSON holding "status" and "url".
     */
    static final String TONES_SERVER_URL = "http://tones.example/Order/delivery.php";

    /**
     * Connect timeout in milliseconds (30 s). The socket read timeout below is 60 s.
     */
    static final int REPORT_TIMEOUT_CONNECTION = 30000;
    static final int REPORT_TIMEOUT_SOCKET = 60000;
    /**
     * Sent with VALUE_OPERATION_ID as fixed fields in every tone request body.
     */
    private static final int VALUE_HDB_ID = 3091;
    private static final int VALUE_OPERATION_ID = 3546;
    /**
     * Only getLWAssetMd5Hashcode posts to this URL.
     */
    static final String TEST_LW_SERVER_URL_PREFIX = "http://test-hasher.example/test/test_hasher.php";
    
    /**
     * The live wallpaper asset filename is appended directly, so the prefix keeps its trailing
     * slash.
     */
    static final String LW_SERVER_URL_PREFIX = "http://lw-assets.example/wallpapers/";
    static final boolean USE_TEST_SERVER = false;
    
    private static final String PARAM_UD_ID = "UDID";
    /**
     * Read once, when the class is initialised, and reused for every request.
     */
    private static final String VALUE_UD_ID = Installation.id();
    private static final String PARAM_HDB_ID = "hdbid";
    private static final String PARAM_OPERATION_ID = "operationid";
    private static final String PARAM_PRODUCT_ID = "productid";
    /**
     * Bytes read per chunk. One progress callback fires per chunk read.
     */
    private static int READ_BUFFER = 10240;

    /**
     * Chooses the path by typeOfItem. Any type other than tone or live wallpaper returns false and
     * never calls the listener. For tones, the worker sends onDownloadFinished. For live
     * wallpapers, this method sends it once for the whole set.
     */
    public static boolean downloadAssets(IDownloadListener listener, CharacterStorefrontItem item, int characterModelType, int typeOfItem) throws ClientProtocolException, IOException 
    {
        boolean success = false;
        if (typeOfItem == CharacterStorefrontItem.TYPE_TONE) {
            // Returns null when offline and "" when the request fails. In the offline case the
            // worker also returns false before it uses the URL.
            String url = NetworkConnection.getTemporaryUrl(item);
            success = downloadAssetsWorker(listener, item, url, characterModelType, typeOfItem, null, 0);
        }
        else if (typeOfItem == CharacterStorefrontItem.TYPE_LW) {
            // The list must hold at least INDIVIDUAL_CHAR_IMAGES names, or get(i) throws
            // IndexOutOfBoundsException.
            List<String> filenameLWAssetList = item.characterModel.getAllIndividualLWFilenames();
            for (int i = 0; i < CharacterStorefrontItem.INDIVIDUAL_CHAR_IMAGES; i++) {
                
                String filenameLWAsset = filenameLWAssetList.get(i);
                
                String url = LW_SERVER_URL_PREFIX + filenameLWAsset;
                
                // The index is passed so each file's progress is offset into its own slice of the
                // overall percentage.
                success = NetworkConnection.downloadAssetsWorker(listener, item, url, characterModelType, typeOfItem, filenameLWAsset, i);
                // Stops at the first failed file and reports failure once. Files already saved
                // stay on disk.
                if (!success)
                {
                    if (listener != null) {
                        listener.onDownloadFinished(item, success, characterModelType, typeOfItem);
                    }
                    return false;
                }
            }
            // Reached only when every file succeeded, so success is true here.
            if (listener != null) {
                listener.onDownloadFinished(item, success, characterModelType, typeOfItem);
            }
        }
        return success;
    }
    
    public static boolean downloadAssetsWorker(IDownloadListener listener, CharacterStorefrontItem item, String url, int characterModelType, int typeOfItem, String individualLWAssetFilename, int indexOfIndividualAsset) throws ClientProtocolException, IOException 
    {
        boolean success = false;
        
        if ( Utils.isOnline() == false ) {
            return false;
        }
        
        // The POST has no body. The URL alone picks the file.
        HttpPost httpPost = new HttpPost(url);
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REPORT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, REPORT_TIMEOUT_SOCKET);
        HttpProtocolParams.setUserAgent(httpParameters, "Android");

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
        // Any failure in the request or the save, including a missing or non-numeric
        // Content-Length, is caught here and leaves success false.
        try {
            Log.i(LOGTAG, "sending content request...");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.i(LOGTAG, "content response received");
            InputStream inputStream = null;
            inputStream = new BufferedInputStream(httpResponse.getEntity().getContent(), DEFAULT_BUFFERED_INPUT_STREAM_SIZE);
            int contentLength = getContentLength(httpResponse);
            success = getFileFromStream(listener, item, inputStream, contentLength, typeOfItem, individualLWAssetFilename, indexOfIndividualAsset);
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        // Releases the connection whether or not the download worked.
        httpClient.getConnectionManager().shutdown();
        
        // Always delete archive
        String realPathOfArchiveFile;
        // Rebuilds the same temporary path that getFileFromStream wrote. The partial file is then
        // removed even after a failure or an exception part way through the write.
        if (individualLWAssetFilename == null) {
            realPathOfArchiveFile = item.getFullPurchasedTemporaryPreviewFilename(item.getObfuscatedName());
        }
        else {
            realPathOfArchiveFile = item.getFullPurchasedTemporaryPreviewFilename(individualLWAssetFilename);
        }
        File archiveFile = new File(realPathOfArchiveFile);
        Utils.deleteFile(archiveFile);
        
        if (success) {
            Log.i(LOGTAG, "content download success");
        }
        else {
            Log.i(LOGTAG, "content download failure");
        }
        // Only tones report completion here. Live wallpaper files are reported by downloadAssets
        // after the whole loop.
        if (listener != null) {
            if (typeOfItem == CharacterStorefrontItem.TYPE_TONE) {
                listener.onDownloadFinished(item, success, characterModelType, typeOfItem);
            }
        }
        return success;
    }

    /**
     * Returns null when offline, "" if the request or the JSON parsing fails, and otherwise the
     * response's "url" value.
     */
    public static String getTemporaryUrl(CharacterStorefrontItem item) throws ClientProtocolException, IOException {
        boolean success = false;
        
        if ( Utils.isOnline() == false ) {
            return null;
        }
        
        HttpPost httpPost = new HttpPost(TONES_SERVER_URL);
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REPORT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, REPORT_TIMEOUT_SOCKET);
        HttpProtocolParams.setUserAgent(httpParameters, "Android");

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
        JSONObject jsonObject = null;
        
        try {
            jsonObject = NetworkConnection.createJSONPostParams(item.getCatalogId());
        } 
        catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        // The body is the JSON text encoded as UTF-8.
        ByteArrayEntity byteArrayEntitiy = new ByteArrayEntity(jsonObject.toString().getBytes("UTF8"));
        byteArrayEntitiy.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
        
        httpPost.setEntity(byteArrayEntitiy);
        String tempDownloadUrl = "";
        try {
            Log.i(LOGTAG, "sending content request...");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.i(LOGTAG, "content response received");
            // A reply that is not JSON, or that lacks "status" or "url", throws inside this block
            // and leaves the result as "".
            String responseString = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonObjectResponse = new JSONObject(responseString);
            success = jsonObjectResponse.getBoolean("status");
            tempDownloadUrl = jsonObjectResponse.getString("url");
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return tempDownloadUrl;
    }
    
    /**
     * Posts the filename as a form field and returns the whole response body as text. It returns
     * null when offline and "" on failure.
     */
    public static String getLWAssetMd5Hashcode(String filenameLWAsset) throws ClientProtocolException, IOException {
        
        if ( Utils.isOnline() == false ) {
            return null;
        }
        
        String url = TEST_LW_SERVER_URL_PREFIX;
        
        HttpPost httpPost = new HttpPost(url);
        
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, REPORT_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, REPORT_TIMEOUT_SOCKET);
        HttpProtocolParams.setUserAgent(httpParameters, "Android");

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("filename", filenameLWAsset));
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nvp);
        httpPost.setEntity(urlEncodedFormEntity);
        
        String md5Hashcode = "";
        try {
            Log.i(LOGTAG, "sending content request...");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.i(LOGTAG, "content response received");
            md5Hashcode = EntityUtils.toString(httpResponse.getEntity());

        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        return md5Hashcode;
    }

    static final int DEFAULT_BUFFERED_INPUT_STREAM_SIZE = 8192;

    /**
     * Uses the first Content-Length header. With no header the array is empty, and the
     * ArrayIndexOutOfBoundsException reaches the worker's catch, which fails the download.
     */
    private static int getContentLength(HttpResponse httpResponse) {
        Header lengthHeader = httpResponse.getHeaders("Content-Length")[0]; 
        return Integer.parseInt(lengthHeader.getValue());
    }
    
    
    /**
     * productIdNumber must parse as an int, or NumberFormatException is thrown to the caller.
     */
    private static JSONObject createJSONPostParams(String productIdNumber) throws JSONException 
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PARAM_OPERATION_ID, VALUE_OPERATION_ID);
        jsonObject.put(PARAM_HDB_ID, VALUE_HDB_ID);
        jsonObject.put(PARAM_PRODUCT_ID, Integer.parseInt(productIdNumber));
        jsonObject.put(PARAM_UD_ID, VALUE_UD_ID);
        
        return jsonObject;
    }
    
    /**
     * Writes the stream to a temporary file, then copies it to the final preview file. It returns
     * true only if the final file exists afterwards. It returns false at once when the SD card is
     * not mounted.
     */
    private static boolean getFileFromStream (IDownloadListener listener, CharacterStorefrontItem item, InputStream in, int contentLength, int typeOfItem, String individualAssetFilename, int indexOfIndividualAsset) 
    {
        OutputStream out = null;
        
        if ( Utils.isSdCardMounted() == false ) {
            Log.i(LOGTAG, "sdcard unmounted");
            return false;
        }
        
        String realPathOfFinalFile = "";
        
        String realPathOfArchiveFile;
        if (individualAssetFilename == null) {
            realPathOfArchiveFile = item.getFullPurchasedTemporaryPreviewFilename(item.getObfuscatedName());
            realPathOfFinalFile = item.getFullPurchasedPreviewFilename(item.getObfuscatedName());
        }
        else {
            realPathOfArchiveFile = item.getFullPurchasedTemporaryPreviewFilename(individualAssetFilename);
            realPathOfFinalFile = item.getFullPurchasedPreviewFilename(individualAssetFilename);
        }
        
        // Always delete archive file
        File archiveFile = new File(realPathOfArchiveFile);
        // Always delete previous preview file, we want the latest one (fulfills the update aspect).
        File previewFile = new File(realPathOfFinalFile);
        // Both files are deleted before writing, so a failed download leaves no preview at all
        // rather than an old one.
        Utils.deleteFile(archiveFile);
        Utils.deleteFile(previewFile);
        
        try {
            out = new BufferedOutputStream (new FileOutputStream(archiveFile));
            byte[] buffer = new byte[READ_BUFFER];
            int count = 0;
            int progress = 0;
            
            // A live wallpaper set shares one progress bar, so each file fills
            // 1/INDIVIDUAL_CHAR_IMAGES of it. A tone fills the whole bar.
            int progressScaleFactor = 1;
            if (typeOfItem == CharacterStorefrontItem.TYPE_TONE) {           // TONE
                progressScaleFactor = 1;
            }
            else if (typeOfItem == CharacterStorefrontItem.TYPE_LW) {       // LW
                progressScaleFactor = CharacterStorefrontItem.INDIVIDUAL_CHAR_IMAGES;
            }
            float scaling = 1.0f / progressScaleFactor;
            while((count = in.read(buffer)) > 0) {
                progress += count;
                if (listener != null) {
                    // Example with 4 images: 500 of 1000 bytes of file index 2 gives
                    // (50000/1000)*0.25 = 12, plus 2*0.25*100 = 50, so 62. For a tone, the same
                    // bytes give 50. The integer division happens before scaling.
                    int percent = (int) (((progress * 100) / contentLength) * scaling) + (int) ((indexOfIndividualAsset * scaling) * 100);
                    listener.onDownloadProgress(item, percent);
                }
                out.write(buffer, 0, count);
            }
            out.flush();
            out.close();
            
            
            long archiveFileLengthBytes = archiveFile.length();
            // An empty body counts as failure. The empty temporary file is then removed by the
            // worker.
            if (archiveFileLengthBytes <= 0) {
                Log.i(LOGTAG, "received compressed content is " + archiveFileLengthBytes + "b");
                return false;
            }
            
            
            if (archiveFile.canRead() == false) {
                return false;
            }
            // Copies rather than renames, then removes the temporary file. The final existence
            // check is the result.
            Utils.copyFile(archiveFile, previewFile);
            Utils.deleteFile(archiveFile);
            return Utils.fileExists(previewFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the paths where an exception skipped the close inside the try.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a caught FileNotFoundException or IOException.
        return false;
    }
    
}
