/*
 * Copies images picked through content URIs into a private cache directory and serves them back
 * read-only under random UUID names. copySelected streams each source into a ".part" file, renames
 * it to ".bin", detects its real type from the bytes, and writes a ".json" sidecar holding a
 * cleaned display name and that type. file and metadata map a served URI back to those two files.
 * openFile, getType and query read only through them, and every write operation is refused.
 */
package app.garnotro.nativeclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/// Serves only opaque cache identifiers for copied images.
public final class NativeSelectedImageFileProvider extends ContentProvider {
    /// Keep this much storage free while copying so the copy cannot fill the device.
    private static final long DISK_RESERVE = 32 << 20;

    /**
     * The path is canonical so that the parent comparison in file(), which also uses canonical
     * paths, can match.
     */
    static File root(Context context) throws IOException {File directory=new File(context.getCacheDir(),"selected-images").getCanonicalFile();if(!directory.isDirectory()&&!directory.mkdir())throw new IOException("无法准备照片，请稍后重试。");return directory;}

    /**
     * Rejects null, empty and non-content sources. Each 32 KiB chunk needs usable space of at
     * least the chunk plus the 33,554,432-byte reserve, so a full chunk needs 33,587,200 bytes
     * free. A zero-byte copy or a failed rename fails. Control characters, slashes and backslashes
     * in the name become "_", and the name is cut to 120 chars. Any failure deletes every
     * temporary file made for all sources, so the call is all-or-nothing. The thrown message is
     * kept only if it contains CJK ideographs; otherwise a generic one replaces it.
     */
    static Uri[] copySelected(Context context, Uri[] sources) throws IOException {if(sources==null||sources.length==0)throw new IOException("请选择照片。");File root=root(context);ArrayList<File> temporary=new ArrayList<>();ArrayList<Uri> result=new ArrayList<>();try{for(Uri source:sources){if(source==null||!"content".equals(source.getScheme()))throw new IOException("无法读取所选照片，请重新选择。");String displayName="照片";String mime=context.getContentResolver().getType(source);try(Cursor cursor=context.getContentResolver().query(source,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){if(cursor!=null&&cursor.moveToFirst()){int name=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME),size=cursor.getColumnIndex(OpenableColumns.SIZE);if(name>=0&&!cursor.isNull(name))displayName=cursor.getString(name);}}String id=UUID.randomUUID().toString();File partial=new File(root,id+".part"),file=new File(root,id+".bin"),metadata=new File(root,id+".json");temporary.add(partial);temporary.add(file);temporary.add(metadata);long total=0;try(InputStream input=context.getContentResolver().openInputStream(source);OutputStream output=new FileOutputStream(partial)){if(input==null)throw new IOException();byte[] buffer=new byte[32*1024];for(int read;(read=input.read(buffer))!=-1;){if(root.getUsableSpace()<read+DISK_RESERVE)throw new IOException("手机可用空间不足，照片尚未提交，请保留原照片并腾出空间后重试。");total+=read;output.write(buffer,0,read);}}if(total<1||!partial.renameTo(file))throw new IOException("所选照片内容为空，请重新选择。");mime=actualImageMime(file);String safeName=displayName.replaceAll("[\\p{Cntrl}/\\\\]","_");if(safeName.length()>120)safeName=safeName.substring(0,120);JSONObject meta=new JSONObject();try{meta.put("name",safeName);meta.put("mime",mime);try(OutputStream output2=new FileOutputStream(metadata)){output2.write(meta.toString().getBytes(StandardCharsets.UTF_8));}}catch(JSONException e){throw new IOException();}result.add(android.net.Uri.parse("content://"+context.getPackageName()+".selected-images/"+id));}return result.toArray(new Uri[0]);}catch(Exception e){for(File item:temporary)if(item.isFile())item.delete();throw new IOException(e instanceof IOException&&e.getMessage()!=null&&e.getMessage().matches(".*[\u4e00-\u9fff].*")?e.getMessage():"无法读取所选照片，请重新选择或重试。");}}

    /**
     * Fills up to 512 header bytes, looping because a single read may return fewer.
     */
    private static String actualImageMime(File file)throws IOException{byte[]b=new byte[512];int count=0;try(InputStream in=new FileInputStream(file)){for(int n;count<b.length&&(n=in.read(b,count,b.length-count))!=-1;)count+=n;}
        // JPEG files start with the bytes FF D8 FF.
        if(count>=3&&(b[0]&255)==255&&(b[1]&255)==216&&(b[2]&255)==255)return"image/jpeg";
        // Matches the fixed eight-byte PNG signature.
        if(count>=8&&(b[0]&255)==137&&b[1]=='P'&&b[2]=='N'&&b[3]=='G'&&b[4]==13&&b[5]==10&&b[6]==26&&b[7]==10)return"image/png";
        // Accepts both GIF version headers.
        if(count>=6&&(new String(b,0,6,StandardCharsets.US_ASCII).equals("GIF87a")||new String(b,0,6,StandardCharsets.US_ASCII).equals("GIF89a")))return"image/gif";
        // WebP is a RIFF container with "WEBP" at offset 8.
        if(count>=12&&new String(b,0,4,StandardCharsets.US_ASCII).equals("RIFF")&&new String(b,8,4,StandardCharsets.US_ASCII).equals("WEBP"))return"image/webp";
        // ISO media files carry an "ftyp" box at offset 4, and its brands are searched in the
        // remaining header bytes. AVIF is tested first because AVIF files may also list the
        // generic mif1 brand.
        if(count>=12&&new String(b,4,4,StandardCharsets.US_ASCII).equals("ftyp")){String box=new String(b,8,count-8,StandardCharsets.US_ASCII);if(box.contains("avif")||box.contains("avis"))return"image/avif";if(box.contains("heic")||box.contains("heix")||box.contains("hevc")||box.contains("hevx")||box.contains("mif1")||box.contains("msf1"))return"image/heif";}
        // As a fallback, asks the platform decoder for bounds only, which reads the header without
        // allocating pixels.
        BitmapFactory.Options ordinary=new BitmapFactory.Options();ordinary.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),ordinary);if(ordinary.outWidth>0&&ordinary.outHeight>0&&ordinary.outMimeType!=null&&ordinary.outMimeType.startsWith("image/"))return ordinary.outMimeType;
        throw new IOException("图片内容无法识别或格式在此设备上无法解码，请选择可正常打开的原照片。");}

    /**
     * Accepts only this app's authority, a single 36-character segment of hex digits and hyphens,
     * and no query or fragment. The canonical result must still sit directly in the root and be a
     * regular file. Every failure surfaces as FileNotFoundException.
     */
    private File file(Uri uri)throws FileNotFoundException{if(getContext()==null||!"content".equals(uri.getScheme())||!(getContext().getPackageName()+".selected-images").equals(uri.getAuthority())||uri.getQuery()!=null||uri.getFragment()!=null||uri.getPathSegments().size()!=1||!uri.getLastPathSegment().matches("[a-f0-9-]{36}"))throw new FileNotFoundException();try{File root=root(getContext());File result=new File(root,uri.getLastPathSegment()+".bin").getCanonicalFile();if(!result.getParentFile().equals(root)||!result.isFile())throw new FileNotFoundException();return result;}catch(IOException e){throw new FileNotFoundException();}}

    /**
     * The sidecar is capped at 2048 bytes, checked both by file length and while reading, so a
     * file that grows mid-read is still rejected.
     */
    private JSONObject metadata(Uri uri)throws 
    Exception{File file=file(uri),metadata=new File(file.getParentFile(),uri.getLastPathSegment()+".json");if(metadata.length()>2048)throw new IOException();try(InputStream input=new FileInputStream(metadata)){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[]buffer=new byte[512];for(int read;(read=input.read(buffer))!=-1;){if(output.size()+read>2048)throw new IOException();output.write(buffer,0,read);}return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));}}

    /**
     * Only mode "r" is accepted, and the descriptor is opened read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)throws FileNotFoundException{if(!"r".equals(mode))throw new FileNotFoundException();return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);}
    /**
     * Reports the type stored at copy time, or null when the URI or sidecar is invalid.
     */
    @Override public String getType(Uri uri){try{return metadata(uri).getString("mime");}catch(Exception ignored){return null;}}
    /**
     * Ignores projection, selection and sort. Returns one row with the stored name and the current
     * byte length, or null on any failure.
     */
    @Override public Cursor query(Uri uri,String[]projection,String selection,String[] selectionArgs,String sort){try{File file=file(uri);MatrixCursor cursor=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});cursor.addRow(new Object[]{metadata(uri).getString("name"),file.length()});return cursor;}catch(Exception ignored){return null;}}
    @Override public Uri insert(Uri uri, ContentValues values){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
    /**
     * No setup is needed, because the cache directory is created lazily by root.
     */
    @Override public boolean onCreate(){return true;}
}
