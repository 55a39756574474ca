/*
 * Takes a photo of the front or back of an ID card in a camera activity, runs it through the
 * ExIDCardReco native recogniser and returns the image path plus any recognised fields to the
 * script. The constructor prepares the recogniser first: InitDict copies zocr0.lib from the assets
 * into the app files directory when it is absent, then passes that directory to nativeInit.
 * frontIdCard and backIdCard store the script callback and start the activity. onActivityResult
 * answers that stored callback with either a success or an error reply.
 */
package com.fenvotra.orcidcard;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.exidcard.ExIDCardReco;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.wildma.idcardcamera.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CardCamera extends UZModule {
    /**
     * Callback of the latest capture request; a new request made before the result arrives
     * replaces it, and the field is cleared after a success reply.
     */
    private UZModuleContext mJsCallback;
    /**
     * Zero-terminated copy of the dictionary directory as single-byte characters, the form
     * nativeInit takes.
     */
    private byte[]dbpath;
    public CardCamera(UZWebView webView) {
        super(webView);
        InitDict(this.context().getApplicationContext().getFilesDir().getAbsolutePath());
    }
    public void jsmethod_frontIdCard(UZModuleContext moduleContext){
         mJsCallback=moduleContext;
         Intent intent = new Intent(this.context(), CameraActivity.class);
         // take_type 1 selects the front side and 2 the back; the request code mirrors it, but
         // onActivityResult does not read it.
         intent.putExtra("take_type",1);
         startActivityForResult(intent,1);
    }
    public void jsmethod_backIdCard(UZModuleContext moduleContext){
        mJsCallback=moduleContext;
        Intent intent = new Intent(this.context(), CameraActivity.class);
        intent.putExtra("take_type",2);
        startActivityForResult(intent,2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CardCamera1", "222");
        // 18 is the only result code treated as a finished capture; any other code, including a
        // cancel, gets a status false reply.
        if (resultCode == 18) {
            if (data != null) {
                if (resultCode == 18) {
                    String path = data.getStringExtra("image_path");
                    Log.d("CardCamera1", String.valueOf(path));
                    JSONObject jo=new JSONObject();
                    // With no image path or no stored callback, the else branch below sends status
                    // false with 失败.
                    if(path!=null&&mJsCallback!=null) {
                            try {
                                // The decoded bitmap goes straight to the native recogniser, which
                                // writes into exrec's own result buffer and returns how many bytes
                                // it filled.
                                Bitmap bitmap = BitmapFactory.decodeFile(path);
                                ExIDCardReco exrec = new ExIDCardReco();//初始化

                                JSONObject jsonObject =new JSONObject();
                                jsonObject.put("imagePath",path);

                                int resultLen = ExIDCardReco.nativeRecoBitmap(bitmap, exrec.bResultBuf, exrec.bResultBuf.length);
                                // A zero or negative length skips decoding, yet the reply below
                                // still reports success, with only imagePath in data.
                                if (resultLen > 0) {
                                    exrec.nResultLen = resultLen;
                                    exrec.DecodeResult(exrec.bResultBuf, exrec.nResultLen);

                                    // Fields are added only when DecodeResult sets ok; otherwise
                                    // data again holds just imagePath.
                                    if(exrec.ok)
                                    {

                                        jsonObject.put("cardnum",exrec.cardcode.getCardnum());//识别号
                                        jsonObject.put("address",exrec.cardcode.getAddress());
                                        jsonObject.put("name",exrec.cardcode.getName());
                                        jsonObject.put("nation",exrec.cardcode.getNation());
                                        jsonObject.put("sex",exrec.cardcode.getSex());
                                        jsonObject.put("office",exrec.cardcode.getOffice());//			签发机关
                                        jsonObject.put("validdate",exrec.cardcode.getValiddate());//	有效期限
                                    }
                                }

                                jo.put("data",jsonObject);
                                jo.put("status",true);
                                jo.put("msg","成功！");
                                // true ends the callback after this reply, and the field is
                                // cleared so the used context is not answered again.
                                mJsCallback.success(jo, true);
                                mJsCallback=null;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                    }else{
                        try {
                            jo.put("status",false);
                            jo.put("msg","失败");
                            mJsCallback.error(jo,jo,true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }else{
                try {
                    JSONObject jo=new JSONObject();
                    jo.put("status",false);
                    jo.put("msg","失败");
                    mJsCallback.error(jo,jo,true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            try {
                JSONObject jo=new JSONObject();
                jo.put("status",false);
                jo.put("msg","失败");
                mJsCallback.error(jo,jo,true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean InitDict( String dictpath)
    {
        dbpath = new byte[256];

        // The dictionary file sits directly in dictpath, but nativeInit is given the directory,
        // not the file path.
        String DataPath = dictpath + "/zocr0.lib";

        // The copy runs only when the file is absent, so an existing file is used as it is.
        if( CheckExist(DataPath) == false)
        {
            File sddir = new File(dictpath);
            if(!sddir.exists())
                sddir.mkdirs();
            if(copyFile("zocr0.lib", DataPath ) == false)
            {
                // A failed copy shows an alert and returns false before nativeInit is reached.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context());
                builder.setTitle("EXTrans dict Copy ERROR!\n");//指定错误
                builder.setMessage(dictpath + " can not be found!");
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        }


        // Each char is narrowed to its low byte, so "/a" is stored as 0x2F, 0x61 and then the
        // terminating 0.
        for( int i = 0; i < dictpath.length(); i ++)
        {
            dbpath[i] = (byte)dictpath.charAt(i);
        }
        dbpath[dictpath.length()] = 0;
        // A negative return from nativeInit counts as failure and shows the same kind of alert.
        int ret = ExIDCardReco.nativeInit( dbpath);
        if(ret < 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context());
            builder.setTitle("EXTrans dict Init ERROR!\n");//指定错误
            builder.setMessage(dictpath + " can not be found!");
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return false;
        }



        return true;
    }
    public boolean  CheckExist( String file)
    {
        File f = new File( file );
        if(f.exists())
            return true;
        else
            return false;
    }

    /**
     * Copies an asset to copyfile in 1024-byte chunks. Any exception closes both streams, removes
     * the partial copy and makes it return false.
     */
    public boolean copyFile( String dictfile, String copyfile )
    {
        InputStream inStream = null;
        OutputStream outStream = null;
        try
        {
            // The asset is looked up by name in the app's assets folder.
            inStream = this.context().getResources().getAssets().open(dictfile);

            File sfile = new File( copyfile );
            outStream = new FileOutputStream( sfile );
            byte[] buffer = new byte[1024];
            int len ;
            // read returns -1 at end of stream; each pass writes only len bytes, so a short last
            // chunk, such as 300 of 1024, is not padded.
            while ((len = inStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
            outStream.close();
        }
        catch( Exception e)
        {
            try { if (inStream != null) inStream.close(); } catch (Exception ignored) { }
            try { if (outStream != null) outStream.close(); } catch (Exception ignored) { }
            // Removed so the next start copies the dictionary again instead of using a truncated one.
            new File( copyfile ).delete();
            return false;
        }

        return true;
    }

}
