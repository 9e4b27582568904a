/*
 * Builds a call-recording library screen in code. It collects entries from queued local folders,
 * from receipt files that describe remote copies, and from imported document URIs, sorts them
 * newest first, and lists them by day with search and a cycling filter. Selecting an entry builds
 * a player panel, resolves the audio on a background thread, then prepares a MediaPlayer on the UI
 * thread. The generation counter, bumped by select, Close player and onDestroy, lets stale
 * background results be dropped. A repeating tick refreshes the clock and seek bar, and share and
 * export copy whichever audio source is current.
 */
package com.pelsavia.callnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Library extends Activity {
    /**
     * ARGB colours with full alpha, shared by every view this screen creates.
     */
    static final int NAVY=0xFF101E32, IVORY=0xFFFFF6DE, COPPER=0xFFEFB584, BLUE=0xFF83D6FF;
    LinearLayout root, list, panel; EditText search; TextView count, info, clock; SeekBar seek;
    /**
     * After a load, external is set only for imported URIs, and current holds the local or cached
     * file otherwise; Send and Save use whichever is non-null.
     */
    MediaPlayer player; LoudnessEnhancer boost; int generation; File current; Uri external; Entry selected;
    /**
     * speed, gain and repeat outlive a single selection and are reapplied each time a player is
     * prepared; filter indexes 0 to 3 into the filter names; drag stops the tick moving the seek
     * bar while it is held.
     */
    float speed=1; int gain=0, filter=0; boolean repeat=false, drag=false;
    /**
     * Bound to the main looper, so the tick and every runnable posted here run on the UI thread.
     */
    final Handler h=new Handler(Looper.getMainLooper()); ArrayList<Entry> entries=new ArrayList<Entry>();

    LinearLayout col(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;}
    /**
     * Rounds dp to pixels, for example 14 dp at density 2.75 gives 38.5, which rounds to 39.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    TextView txt(LinearLayout p,String s,int sp,int c){TextView t=new TextView(this); t.setTextColor(c); t.setTextSize(sp); t.setText(s); p.addView(t); return t;}
    Button btn(LinearLayout p,String s,Runnable r){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setOnClickListener(v->r.run()); p.addView(b); return b;}
    LinearLayout row(LinearLayout p){LinearLayout r=new LinearLayout(this); p.addView(r); return r;}
    void msg(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}

    @Override public void onCreate(Bundle b){
        super.onCreate(b); setVolumeControlStream(AudioManager.STREAM_MUSIC); root=col(); root.setBackgroundColor(NAVY); root.setPadding(dp(14),dp(12),dp(14),dp(8));
        // Replaces the fixed padding with system bar insets, so content clears the status and
        // navigation bars.
        root.setOnApplyWindowInsetsListener((v,i)->{root.setPadding(dp(14),dp(6)+i.getSystemWindowInsetTop(),dp(14),dp(4)+i.getSystemWindowInsetBottom());return i;});
        setContentView(root); LinearLayout top=row(root); ImageView lg=new ImageView(this); lg.setImageResource(R.mipmap.smartcall); top.addView(lg,dp(54),dp(54));
        LinearLayout ts=col(); top.addView(ts); txt(ts,"  Wired West Smart Call",21,IVORY); txt(ts,"   CALL LIBRARY",12,COPPER);
        // Request code 8 accepts any document type; onActivityResult checks the AMR header
        // afterwards.
        LinearLayout a=row(root); btn(a,"Settings & sync",()->startActivity(new Intent(this,Main.class))); btn(a,"Open AMR",()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),8)); btn(a,"Refresh",this::load);
        search=new EditText(this); search.setSingleLine(); search.setTextColor(IVORY); search.setHintTextColor(0xFFBCC6CC); search.setHint("Search caller, number or date"); root.addView(search);
        // The empty runnable is replaced at once; each tap moves filter 0→1→2→3→0 and relabels the
        // button. The handoff passes the selected call as one " | "-joined string, only when a
        // call is selected.
        LinearLayout f=row(root); final Button all=btn(f,"All calls",()->{}); final String[] names={"All calls","Starred","Incoming","Outgoing"}; all.setOnClickListener(v->{filter=(filter+1)%4; all.setText(names[filter]); render();}); btn(f,"AI handoff",()->{Intent i=new Intent(this,Handoff.class); if(selected!=null)i.putExtra("call",selected.label()+" | "+selected.details()+" | "+selected.name); startActivity(i);}); count=txt(f,"",14,BLUE);
        // Zero height with weight 1 lets the list take the remaining space while the player panel
        // below keeps its natural height.
        ScrollView sv=new ScrollView(this); root.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); sv.addView(list=col()); panel=col(); root.addView(panel);
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int c,int d){render();}public void afterTextChanged(Editable s){}});
        // Starts the tick loop, which reposts itself until onDestroy removes it.
        h.post(tick);
    }
    /**
     * Reloading on every resume picks up files written while the screen was hidden.
     */
    @Override protected void onResume(){super.onResume();load();}
    /**
     * Stars are booleans keyed by entry id; a missing key counts as unstarred.
     */
    boolean star(Entry e){return getSharedPreferences("stars",MODE_PRIVATE).getBoolean(e.id,false);}

    /**
     * The id is the queue folder name, the receipt file name or the URI string. load fills exactly
     * one of local, remote or uri.
     */
    static class Entry{String id,name,caller,num,day,time,direction;File local;JSONObject remote;Uri uri;long start;
        /**
         * JSON null contact or number becomes an empty string. The time is characters 11 to 19 of
         * started, so "0000-00-00T14:05:09" gives "14:05:09"; shorter values give "Time unknown".
         * A missing start_ms is 0, which sorts last.
         */
        Entry(JSONObject i,String key){id=key;name=i.optString("file","Recording.amr");caller=i.isNull("contact")?"":i.optString("contact");num=i.isNull("number")?"":i.optString("number");day=i.optString("day","Date unknown");String st=i.optString("started","");time=st.length()>=19?st.substring(11,19):"Time unknown";direction=i.optString("direction","");start=i.optLong("start_ms",0);}
        String label(){return caller.isEmpty()?(num.isEmpty()?"Unknown caller":num):caller;}
        String details(){String dir="IN".equals(direction)?"Incoming":"OUT".equals(direction)?"Outgoing":"Imported";return day+"  ·  "+time+"  ·  "+dir;}
    }
    /**
     * Only subfolders holding audio.amr count. metadata.json is preferred over info.json, and any
     * unreadable folder is skipped silently. Ids go into known so that receipts can be
     * deduplicated.
     */
    void load(){entries.clear(); Set<String> known=new HashSet<String>(); File[] q=new File(getFilesDir(),"queue").listFiles(File::isDirectory); if(q!=null)for(File d:q)try{File a=new File(d,"audio.amr"); if(a.isFile()){File m=new File(d,"metadata.json"); if(!m.exists())m=new File(d,"info.json"); Entry e=new Entry(new JSONObject(Sync.read(m)),d.getName()); e.local=a; entries.add(e); known.add(e.id);}}catch(Exception ignored){}
        // A receipt named like an existing queue folder is skipped, so the local copy wins.
        // Without a call object, the entry is built from the audio name alone. remote keeps the
        // audio object whose id and md5Checksum fetch uses.
        File[] rc=new File(getFilesDir(),"receipts").listFiles(); if(rc!=null)for(File r:rc)try{String n=r.getName().replace(".json","");if(known.contains(n))continue;JSONObject j=new JSONObject(Sync.read(r));JSONObject c=j.optJSONObject("call");Entry e=new Entry(c==null?new JSONObject().put("file",j.getJSONObject("audio").getString("name")):c,n);e.remote=j.getJSONObject("audio");entries.add(e);}catch(Exception ignored){}
        // Each stored value is the JSON written on import; its uri field is both the entry id and
        // the playback source.
        for(Object o:getSharedPreferences("imports",MODE_PRIVATE).getAll().values())try{JSONObject j=new JSONObject(o.toString());Entry e=new Entry(j,j.getString("uri"));e.uri=Uri.parse(e.id);entries.add(e);}catch(Exception ignored){}
        // Sorts descending by start.
        entries.sort((a,b)->Long.compare(b.start,a.start)); render();}

    /**
     * Filter 1 keeps starred entries, 2 keeps IN and 3 keeps OUT. The search is a lowercase
     * substring match over label, number, day and file name, so an empty query matches all. A day
     * header is added whenever the day differs from the previous shown entry.
     */
    void render(){ if(list==null)return; list.removeAllViews(); String q=search.getText().toString().toLowerCase(Locale.ROOT); int shown=0; String currentDay=""; for(final Entry e:entries){ if(filter==1&&!star(e)||filter==2&&!e.direction.equals("IN")||filter==3&&!e.direction.equals("OUT"))continue; String blob=(e.label()+" "+e.num+" "+e.day+" "+e.name).toLowerCase(Locale.ROOT); if(!blob.contains(q))continue; if(!e.day.equals(currentDay)){currentDay=e.day; txt(list,currentDay,13,COPPER);} String prefix=star(e)?"★  ":""; String source=e.remote!=null?"Google Drive":"On device"; Button b=btn(list,prefix+e.label()+"   ·   "+e.time+"\n"+(e.direction.equals("IN")?"Incoming":e.direction.equals("OUT")?"Outgoing":"Imported")+"   ·   "+source,()->select(e)); b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); shown++; }
        // The empty message tells "no entries at all" apart from "nothing matches".
        count.setText("   "+shown+" recordings"); if(shown==0)txt(list,entries.isEmpty()?"Your finished calls appear here. Use Settings & sync to arm recording, or open an existing AMR.":"No matching calls.",16,IVORY); }

    /**
     * Errors from a player in the wrong state are swallowed, and the loop reposts every 350 ms
     * either way.
     */
    Runnable tick=new Runnable(){public void run(){if(player!=null)try{int p=player.getCurrentPosition();if(!drag)seek.setProgress(p);clock.setText(time(p)+" / "+time(player.getDuration())+"    "+speed+"×    +"+gain+" dB"+(repeat?"    Repeat":""));}catch(Exception ignored){}h.postDelayed(this,350);}};
    /**
     * Nulls both fields, so every null check elsewhere treats playback as stopped.
     */
    void release(){if(boost!=null){boost.release();boost=null;} if(player!=null){player.release();player=null;}}

    /**
     * Bumps generation and captures it as id. Clearing current and external disables Send and Save
     * until the new audio is ready. Seeking happens only when the thumb is released.
     */
    void select(final Entry e){release(); current=null; external=null; selected=e; final int id=++generation; panel.removeAllViews(); info=txt(panel,e.label()+"  ·  "+e.details(),15,IVORY); clock=txt(panel,"Loading…",14,BLUE); seek=new SeekBar(this); panel.addView(seek); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){}public void onStartTrackingTouch(SeekBar s){drag=true;}public void onStopTrackingTouch(SeekBar s){drag=false;if(player!=null)player.seekTo(s.getProgress());}});
        LinearLayout t=row(panel); btn(t,"−10s",()->skip(-10000)); btn(t,"Play / pause",()->{if(player!=null)if(player.isPlaying())player.pause();else player.start();}); btn(t,"+10s",()->skip(10000)); btn(t,"⋯",()->options(e));
        // The star toggle re-renders and re-selects, which rebuilds the panel and reloads the
        // player so the label flips.
        LinearLayout a=row(panel); btn(a,"Send AMR",()->share()); btn(a,"Save as…",()->{if(current==null&&external==null)return; startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("audio/amr").putExtra(Intent.EXTRA_TITLE,e.name),9);}); btn(a,star(e)?"Unstar":"Star",()->{getSharedPreferences("stars",MODE_PRIVATE).edit().putBoolean(e.id,!star(e)).apply();render();select(e);});
        // Remote entries are fetched and local ones use their file; imports have no file and play
        // from their content URI. The result is ignored if generation moved or the activity is
        // finishing. The enhancer is optional. Setting a non-zero speed on a prepared MediaPlayer
        // starts playback, so pause keeps it stopped until Play.
        new Thread(()->{try{File f=e.remote!=null?fetch(e):e.local;runOnUiThread(()->{if(id!=generation||isFinishing())return;try{current=f;external=e.uri;player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());if(external!=null)player.setDataSource(Library.this,external);else player.setDataSource(f.getAbsolutePath());player.prepare();player.setLooping(repeat);seek.setMax(player.getDuration());try{boost=new LoudnessEnhancer(player.getAudioSessionId());setGain();}catch(Exception ignored){}if(speed!=1){player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));player.pause();}clock.setText("Ready");}catch(Exception ex){release();clock.setText("Playback unavailable: "+ex.getMessage());}});}catch(Exception ex){runOnUiThread(()->{if(id==generation)clock.setText("Unavailable: "+ex.getMessage());});}}).start();}

    /**
     * A cached drive/<id>.amr is reused when its MD5 matches. Otherwise authorization is awaited
     * for up to 40 seconds, and a pending resolution or missing token fails with a hint. The
     * download goes to a temp file, is verified, then renamed into place; the finally block
     * removes the temp file.
     */
    File fetch(Entry e)throws Exception{File cache=new File(getCacheDir(),"drive");cache.mkdirs();File out=new File(cache,e.id+".amr");String expected=e.remote.getString("md5Checksum");if(out.exists()&&expected.equalsIgnoreCase(Drive.md5(new FileInputStream(out))))return out;AuthorizationResult auth=Tasks.await(Identity.getAuthorizationClient(this).authorize(Main.request()),40,TimeUnit.SECONDS);if(auth.hasResolution()||auth.getAccessToken()==null)throw new IOException("Connect Drive in Settings");HttpURLConnection c=(HttpURLConnection)new URL(Drive.base()+"/drive/v3/files/"+Uri.encode(e.remote.getString("id"))+"?alt=media").openConnection();c.setConnectTimeout(15000);c.setReadTimeout(60000);c.setRequestProperty("Authorization","Bearer "+auth.getAccessToken());File part=File.createTempFile("read","tmp",cache);try{try(InputStream in=c.getInputStream();OutputStream o=new FileOutputStream(part)){pipe(in,o);}if(!expected.equalsIgnoreCase(Drive.md5(new FileInputStream(part))))throw new IOException("Checksum mismatch");if(!part.renameTo(out))throw new IOException("Cache write failed");}finally{c.disconnect();part.delete();}return out;}
    /**
     * Clamps to the track, for example position 4000 minus 10000 gives 0.
     */
    void skip(int ms){if(player!=null)player.seekTo(Math.max(0,Math.min(player.getDuration(),player.getCurrentPosition()+ms)));}
    /**
     * Target gain is in millibels (6 dB gives 600); the enhancer is disabled at 0.
     */
    void setGain(){if(boost!=null){boost.setTargetGain(gain*100);boost.setEnabled(gain>0);}}
    /**
     * A new speed is stored only if applying it did not throw, and a paused player is re-paused
     * after the change. Boost needs an enhancer. Close player bumps generation so a pending load
     * is discarded.
     */
    void options(final Entry e){String[] names={"Playback speed  ·  "+speed+"×","Volume boost  ·  +"+gain+" dB","Repeat  ·  "+(repeat?"on":"off"),"Close player"};new AlertDialog.Builder(this).setTitle("Playback options").setItems(names,(d,w)->{if(w==0)new AlertDialog.Builder(this).setTitle("Playback speed").setItems(new String[]{"0.75×","1×","1.25×","1.5×","2×"},(x,i)->{try{float s=new float[]{.75f,1,1.25f,1.5f,2}[i];if(player!=null){boolean running=player.isPlaying();player.setPlaybackParams(player.getPlaybackParams().setSpeed(s));if(!running)player.pause();}speed=s;}catch(Exception ex){msg("Speed unavailable");}}).show();if(w==1)new AlertDialog.Builder(this).setTitle("Playback boost (start low)").setItems(new String[]{"Off","+3 dB","+6 dB","+12 dB"},(x,i)->{if(boost==null){msg("Boost unavailable for this audio output");return;}gain=new int[]{0,3,6,12}[i];setGain();}).show();if(w==2){repeat=!repeat;if(player!=null)player.setLooping(repeat);msg(repeat?"Repeat on":"Repeat off");}if(w==3){generation++;release();selected=null;panel.removeAllViews();}}).show();}
    /**
     * 125000 ms formats as "2:05". pipe copies in 32 KiB chunks until end of stream and leaves
     * closing to the callers' try-with-resources.
     */
    String time(int ms){return String.format(Locale.US,"%d:%02d",ms/60000,ms/1000%60);}static void pipe(InputStream in,OutputStream out)throws IOException{byte[] b=new byte[32768];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);}
    /**
     * Snapshots the source and entry before the thread starts, so a later selection can't change
     * what is sent. The copy goes to a unique export folder under a sanitized name ("call 1.amr"
     * becomes "call_1.amr"). The read grant plus ClipData let the receiving app open the
     * FileProvider URI.
     */
    void share(){final File src=current;if(src==null&&external==null)return;final Entry e=selected;final Uri u=external;new Thread(()->{try{File dir=new File(getCacheDir(),"exports/"+UUID.randomUUID());dir.mkdirs();File dst=new File(dir,e.name.replaceAll("[^a-zA-Z0-9_.-]","_"));try(InputStream in=u!=null?getContentResolver().openInputStream(u):new FileInputStream(src);OutputStream o=new FileOutputStream(dst)){pipe(in,o);}Uri uri=FileProvider.getUriForFile(this,getPackageName()+".share",dst);Intent i=new Intent(Intent.ACTION_SEND).setType("audio/amr").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);i.setClipData(ClipData.newRawUri("AMR",uri));runOnUiThread(()->startActivity(Intent.createChooser(i,"Send recording")));}catch(Exception ex){runOnUiThread(()->msg("Share failed: "+ex.getMessage()));}}).start();}
    /**
     * For import, the first bytes must read "#!AMR\n" or "#!AMR-WB\n", and the persisted read
     * permission keeps the URI usable later. A name like call_14-05-09_IN_.amr yields direction IN
     * and started "0000-00-00T14:05:09". Storing keyed by URI makes a re-import overwrite, after
     * which the new entry is selected. For Save as, mode "wt" truncates before copying from the
     * snapshot source.
     */
    @Override protected void onActivityResult(int c,int r,Intent data){super.onActivityResult(c,r,data);if(r!=RESULT_OK||data==null||data.getData()==null)return;final Uri u=data.getData();try{if(c==8){String name="Recording.amr";try(Cursor q=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(q!=null&&q.moveToFirst())name=q.getString(0);}try(InputStream in=getContentResolver().openInputStream(u)){byte[] b=new byte[9];int n=new DataInputStream(in).read(b);if(n<6||!new String(b,0,n,"US-ASCII").matches("(?s)^#!AMR(?:-WB)?\\n.*"))throw new IOException("Select an AMR audio file");}getContentResolver().takePersistableUriPermission(u,Intent.FLAG_GRANT_READ_URI_PERMISSION);JSONObject imp=new JSONObject().put("file",name).put("uri",u.toString());Matcher m=Pattern.compile("call_(\\d\\d)-(\\d\\d)-(\\d\\d)_(IN|OUT)_\\.amr",Pattern.CASE_INSENSITIVE).matcher(name);if(m.matches()){imp.put("direction",m.group(4).toUpperCase(Locale.ROOT));imp.put("started","0000-00-00T"+m.group(1)+":"+m.group(2)+":"+m.group(3));}getSharedPreferences("imports",MODE_PRIVATE).edit().putString(u.toString(),imp.toString()).apply();load();for(Entry e:entries)if(u.equals(e.uri)){select(e);return;}}else if(c==9){final File src=current;final Uri ext=external;new Thread(()->{try(InputStream in=ext!=null?getContentResolver().openInputStream(ext):new FileInputStream(src);OutputStream out=getContentResolver().openOutputStream(u,"wt")){pipe(in,out);runOnUiThread(()->msg("AMR exported"));}catch(Exception e){runOnUiThread(()->msg("Export failed"));}}).start();}}catch(Exception ex){msg(ex.getMessage());}}
    /**
     * Bumping generation keeps pending loads from creating a player after teardown.
     */
    @Override protected void onDestroy(){generation++;h.removeCallbacks(tick);release();super.onDestroy();}
}
