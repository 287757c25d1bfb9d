/*
 * Drives one screen that talks to a server through CloudClient and redraws itself for one of
 * several features: profile analysis, the video library, the review of one video, social account
 * links, the post calendar and a multi-account publisher. load() picks the requests for the
 * current feature and runs them through task() on a single background thread. It then stores the
 * JSON result in the matching field and calls the matching show method, which rebuilds content
 * from scratch. Navigation buttons set feature and call load() again. While a task runs, busy
 * blocks new tasks and disables every button made by button(); a failed request restores feature
 * to the screen still shown.
 */
package fr.ixrevo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * All screen data lives in fields, so a success callback can redraw without reading old views
 * back. Only feature and reviewMedia are written to the instance state bundle; due and the loaded
 * JSON are refetched or lost after recreation.
 */
public class OnlineFeaturesActivity extends Activity {
 /**
  * A unit of work that task() runs off the UI thread; any exception it throws becomes the error
  * dialog instead of a result.
  */
 private interface Work { Object run() throws Exception; }
 /**
  * Receives a Work result on the UI thread; each caller casts value to the JSON type its own
  * request returns.
  */
 private interface Done { void accept(Object value); }
 /**
  * Screen to load next. Navigation sets it just before calling load(). "profile", "videos",
  * "accounts", "calendar" and "review" each have a branch in load(); any other value, such as
  * "publish", loads and shows the publisher.
  */
 private String feature;
 /**
  * The feature whose screen is shown. A request that fails puts feature back to it, so after a
  * failed navigation the shown screen's actions still reload that screen.
  */
 private String shown;
 /**
  * Scrollable column that every show method clears and refills; card() and heading() append to it
  * in call order.
  */
 private LinearLayout content;
 /**
  * Header text that setBusy switches between the idle and in-progress messages.
  */
 private TextView status;
 /**
  * Set each time showPublisher runs and updated by selectDate, which is only reachable from the
  * publisher's own button, so it is set whenever the picker uses it.
  */
 private Button timingButton;
 private TextView timingLabel;
 /**
  * Built first in onCreate; if construction throws, the activity finishes before any request can
  * be made.
  */
 private CloudClient client;
 /**
  * Opaque ARGB colours shared by the helpers: BG for the page and button text, CARD for card
  * backgrounds, FG and MUTED for text, GREEN for buttons and highlights.
  */
 private final int BG = 0xFF0D1119;
 private final int CARD = 0xFF19202B;
 private final int FG = 0xFFF3F5F7;
 private final int MUTED = 0xFFA5B0BF;
 private final int GREEN = 0xFFB8F36C;
 /**
  * Every button made by button(), so setBusy can toggle them together; load() clears it with
  * content so that buttons no longer on screen are not kept.
  */
 private final java.util.List<Button> buttons = new java.util.ArrayList<>();
 /**
  * One worker thread, so at most one request runs at a time even if busy were bypassed.
  */
 private final ExecutorService executor = Executors.newSingleThreadExecutor();
 /**
  * True from the start of a task until its callback runs on the UI thread; task() refuses new work
  * while it is set.
  */
 private boolean busy;
 /**
  * Media rows from "media"; read by the videos screen and by the publisher's video spinner, whose
  * positions index into it.
  */
 private org.json.JSONArray library = new org.json.JSONArray();
 private org.json.JSONArray accounts = new org.json.JSONArray();
 private org.json.JSONArray posts = new org.json.JSONArray();
 private org.json.JSONObject profile = new org.json.JSONObject();
 /**
  * The media row under review. A row from the videos screen, the launching intent or the saved
  * state can set it; its id builds the review request paths, and its url is what "Relire la vidéo"
  * plays.
  */
 private org.json.JSONObject reviewMedia = new org.json.JSONObject();
 private org.json.JSONObject review = new org.json.JSONObject();
 private org.json.JSONArray reviewQuestions = new org.json.JSONArray();
 /**
  * Scheduled publication time as an ISO-8601 UTC instant string made by selectDate; null means the
  * post is sent without a due field and the label reads as immediate.
  */
 private String due;
 /**
  * Only used on the UI thread, by the picker callback and the publisher's label.
  */
 private final DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.FRANCE);
 /**
  * A saved instance state overrides the launching intent for both feature and reviewMedia.
  * Malformed reviewMedia JSON is ignored, leaving the empty object. If the cloud client cannot be
  * built, its message is shown and the activity closes before any view exists. Insets are applied
  * as root padding so the content stays clear of the system bars.
  */
 @Override public void onCreate(Bundle state) { super.onCreate(state); try { client = new CloudClient(this); } catch (Exception e) { Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show(); finish(); return; } feature = getIntent().getStringExtra("feature"); if (feature == null) feature = "profile"; if (state != null) { feature = state.getString("feature", feature); try { reviewMedia = new org.json.JSONObject(state.getString("reviewMedia", "{}")); } catch (JSONException ignored) { } } else if (getIntent().hasExtra("reviewMedia")) { try { reviewMedia = new org.json.JSONObject(getIntent().getStringExtra("reviewMedia")); } catch (JSONException ignored) { } } LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); LinearLayout top = new LinearLayout(this); top.setPadding(dp(20),dp(10),dp(20),dp(10)); top.setGravity(Gravity.CENTER_VERTICAL); Button back = new Button(this); back.setText("‹ IxreVo"); back.setOnClickListener(v -> finish()); top.addView(back); status = label("Serveur en ligne",12,GREEN,false); top.addView(status); root.addView(top); ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(20),dp(20),dp(30)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); load(); }
 /**
  * shutdownNow interrupts a running request; any callback already posted checks isDestroyed and
  * returns, so no view is touched after destruction.
  */
 @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }
 /**
  * Saves only the feature key and the review row as JSON text; onCreate reads them back ahead of
  * the intent extras.
  */
 @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("feature", feature); state.putString("reviewMedia", reviewMedia.toString()); }
 /**
  * Converts density-independent units to pixels, rounding to the nearest pixel: at density 2.625,
  * dp(20) gives 52.5 + 0.5 = 53.0, so 53 px.
  */
 private int dp(int value){ return (int)(getResources().getDisplayMetrics().density*value+0.5f); }
 /**
  * Every text view in the screen comes from here, with a fixed vertical padding of 4 dp so stacked
  * labels stay spaced.
  */
 private TextView label(String value,int size,int color,boolean bold){ TextView text=new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color); text.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); text.setPadding(0,dp(4),0,dp(4)); return text; }
 private GradientDrawable shape(int color){ GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(16)); return drawable; }
 /**
  * Adds a rounded card to content with a 16 dp top margin and returns it, so callers fill it after
  * it is already placed.
  */
 private LinearLayout card(){ LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(18),dp(18),dp(18),dp(18)); layout.setBackground(shape(CARD)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(16); content.addView(layout,params); return layout; }
 private void heading(String title,String subtitle){ content.addView(label(title,30,FG,true)); content.addView(label(subtitle,14,MUTED,false)); }
 /**
  * Creates a full-width green button, appends it to layout and registers it in buttons. It starts
  * disabled if a task is already running, so buttons built during a redraw match the busy state.
  */
 private Button button(LinearLayout layout,String text,Runnable action){ Button button=new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(BG); button.setTextSize(14); button.setBackground(shape(GREEN)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52)); params.topMargin=dp(12); layout.addView(button,params); buttons.add(button); button.setEnabled(!busy); button.setOnClickListener(v->action.run()); return button; }
 /**
  * Single-line unless multiline is set, in which case the field shows at least three lines.
  */
 private EditText field(LinearLayout layout,String title,boolean multiline){ layout.addView(label(title,13,MUTED,false)); EditText input=new EditText(this); input.setTextColor(FG); input.setHintTextColor(MUTED); input.setBackground(shape(0xFF28313D)); input.setPadding(dp(12),dp(8),dp(12),dp(8)); input.setSingleLine(!multiline); if (multiline) input.setMinLines(3); layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return input; }
 /**
  * Spinner positions follow the order of values, which callers rely on to index their own parallel
  * arrays and lists.
  */
 private Spinner spinner(LinearLayout layout,String title,java.util.List<String> values){ layout.addView(label(title,13,MUTED,false)); Spinner spinner=new Spinner(this); spinner.setAdapter(new android.widget.ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values)); layout.addView(spinner,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); return spinner; }
 private CheckBox check(LinearLayout layout,String text){ CheckBox box=new CheckBox(this); box.setText(text); box.setTextColor(FG); layout.addView(box); return box; }
 /**
  * Returns "" for a null object, a missing key or a JSON null. The isNull check matters because
  * optString alone would turn a JSON null into the text "null".
  */
 private String str(org.json.JSONObject object,String key){ return object == null || object.isNull(key) ? "" : object.optString(key, ""); }
 /**
  * A missing or non-object child yields a new empty object that is not attached to value, so
  * writes to it do not reach the parent.
  */
 private org.json.JSONObject object(org.json.JSONObject value,String key){ org.json.JSONObject child=value.optJSONObject(key); return child == null ? new org.json.JSONObject() : child; }
 /**
  * Turns JSONObject.put's checked exception (for example, on a non-finite number) into an
  * unchecked one, so the click lambdas can build request bodies without try blocks.
  */
 private void put(org.json.JSONObject object,String key,Object value){ try { object.put(key, value); } catch (org.json.JSONException exception) { throw new IllegalArgumentException(exception); } }
 /**
  * Shows an em dash for a missing or null key; otherwise it formats with French separators and at
  * most one decimal, so 1234.56 displays as 1 234,6.
  */
 private String number(org.json.JSONObject object,String key){ if (!object.has(key) || object.isNull(key)) return "—"; NumberFormat format=NumberFormat.getNumberInstance(Locale.FRANCE); format.setMaximumFractionDigits(1); return format.format(object.optDouble(key)); }
 /**
  * Adds one bulleted label per array entry, reading each with optString; a null array adds
  * nothing.
  */
 private void notes(LinearLayout layout,org.json.JSONArray values){ if (values == null) return; for (int index=0; index<values.length(); index++) layout.addView(label("• "+values.optString(index),14,MUTED,false)); }
 private void error(String message){ new AlertDialog.Builder(this).setTitle("IxreVo").setMessage(message).setPositiveButton("Fermer",null).show(); }
 /**
  * Does nothing if busy, so a click during a request is dropped. Otherwise it marks busy, runs
  * work on the executor and posts either done(value) or an error dialog back to the UI thread.
  * Both paths clear busy before the callback. On failure, feature goes back to shown, so
  * navigating to a screen that fails to load leaves the old screen's actions targeting the old
  * screen. A null exception message becomes a generic text.
  */
 private void task(Work work,Done done){ if(busy)return; setBusy(true); executor.execute(()->{ try { Object value=work.run(); runOnUiThread(()->{ if(isDestroyed())return; setBusy(false); done.accept(value); }); } catch(Exception exception){ runOnUiThread(()->{ if(isDestroyed())return; setBusy(false); if(shown!=null)feature=shown; error(exception.getMessage()==null?"Opération impossible.":exception.getMessage()); }); } }); }
 /**
  * Only buttons registered through button() are toggled; the back button, spinners, fields and
  * checkboxes stay usable during a request.
  */
 private void setBusy(boolean value){ busy=value; status.setText(value?"Opération en cours…":"Serveur en ligne"); for(Button button:buttons) button.setEnabled(!value); }
 /**
  * The review feature makes two GET calls, for the questions and for the review of reviewMedia's
  * id, and returns them in one object. The fallback branch fetches media and accounts together for
  * the publisher. On success, shown is set to feature before the redraw, so later failures fall
  * back to this screen. The branch chosen for the cast always matches the branch that produced the
  * value, because feature is only changed on the UI thread while busy blocks new loads.
  */
 private void load(){ task(()->{ if(feature.equals("review")){ org.json.JSONObject value=new org.json.JSONObject(); value.put("questions", client.request("media/review/questions","GET",null)); value.put("review", client.request("media/review/"+str(reviewMedia,"id"),"GET",null)); return value; } if(feature.equals("profile")) return client.request("profile/analysis","GET",null); if(feature.equals("videos")) return client.request("media","GET",null); if(feature.equals("accounts")) return client.request("accounts","GET",null); if(feature.equals("calendar")) return client.request("posts","GET",null); org.json.JSONObject value=new org.json.JSONObject(); value.put("media", client.request("media","GET",null)); value.put("accounts", client.request("accounts","GET",null)); return value; }, value->{ shown=feature; content.removeAllViews(); buttons.clear(); if(feature.equals("review")){ org.json.JSONObject data=(org.json.JSONObject)value; reviewQuestions=data.optJSONArray("questions"); review=data.optJSONObject("review"); showReview(); } else if(feature.equals("profile")){ profile=(org.json.JSONObject)value; showProfile(); } else if(feature.equals("videos")){ library=(org.json.JSONArray)value; showVideos(); } else if(feature.equals("accounts")){ accounts=(org.json.JSONArray)value; showAccounts(); } else if(feature.equals("calendar")){ posts=(org.json.JSONArray)value; showCalendar(); } else { library=((org.json.JSONObject)value).optJSONArray("media"); accounts=((org.json.JSONObject)value).optJSONArray("accounts"); showPublisher(); } }); }
 /**
  * Builds a summary card, then a topics card only when topics is non-empty, then one card per
  * best_videos entry and one per official_observations entry. For an observation, the number of
  * accessible videos is the length of its videos array, or 0 when that array is absent.
  */
 private void showProfile(){ heading("Ton profil analysé.","Des observations mesurées pour choisir ton prochain test créatif."); LinearLayout header=card(); header.addView(label("@"+str(profile,"account"),22,FG,true)); header.addView(label(number(profile,"measured_videos")+" vidéos mesurées\n"+number(profile,"views_total")+" vues cumulées\n"+number(profile,"median_views")+" vues médianes",17,FG,false)); header.addView(label("Dernier relevé : "+str(profile,"observed_at"),12,MUTED,false)); org.json.JSONObject positioning=object(profile,"positioning"); org.json.JSONArray topics=positioning.optJSONArray("topics"); if(topics!=null && topics.length()>0){ LinearLayout subjects=card(); subjects.addView(label("Thèmes présents dans tes légendes",20,FG,true)); for(int index=0; index<topics.length(); index++){ org.json.JSONObject topic=topics.optJSONObject(index); subjects.addView(label(str(topic,"name")+" · "+number(topic,"videos")+" vidéos",15,FG,false)); } subjects.addView(label(str(positioning,"limitation"),12,MUTED,false)); } LinearLayout advice=card(); advice.addView(label("Priorités IxreVo",20,FG,true)); notes(advice,profile.optJSONArray("recommendations")); advice.addView(label(str(profile,"limitation"),12,MUTED,false)); org.json.JSONArray best=profile.optJSONArray("best_videos"); if(best!=null) for(int index=0; index<best.length(); index++){ org.json.JSONObject video=best.optJSONObject(index); LinearLayout row=card(); row.addView(label(str(video,"caption"),17,FG,true)); row.addView(label(number(object(video,"metrics"),"views")+" vues · "+str(video,"observed_at"),12,MUTED,false)); } org.json.JSONArray observed=profile.optJSONArray("official_observations"); if(observed!=null) for(int index=0; index<observed.length(); index++){ org.json.JSONObject row=observed.optJSONObject(index); LinearLayout official=card(); official.addView(label(str(row,"platform")+" · API officielle",18,GREEN,true)); official.addView(label("Collecte : "+str(row,"observed_at"),12,MUTED,false)); org.json.JSONArray list=row.optJSONArray("videos"); official.addView(label((list==null?0:list.length())+" vidéos accessibles",14,FG,false)); } button(content,"Associer mes comptes",()->{ feature="accounts"; load(); }); button(content,"Actualiser l’analyse",this::load); }
 /**
  * Asks the system document picker for an openable MP4; request code 602 is what onActivityResult
  * matches.
  */
 private void chooseVideo(){ Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("video/mp4"); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent,602); }
 /**
  * Only a successful 602 result with a URI triggers the upload, which runs as a task. On success,
  * load() refreshes whatever feature is current, normally the videos screen that launched the
  * picker. If a task is already running, task() ignores the upload.
  */
 @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==602 && result==RESULT_OK && data!=null && data.getData()!=null){ Uri uri=data.getData(); task(()->client.upload(this,uri),value->{ Toast.makeText(this,"Vidéo analysée et sauvegardée sur le VPS",Toast.LENGTH_LONG).show(); load(); }); } }
 /**
  * Each card's lambdas capture that card's own row. Review sets reviewMedia to the row before
  * loading the review screen. Delete asks for confirmation, then posts the row id and reloads the
  * list. Missing width or height show as 0, since optInt defaults to 0.
  */
 private void showVideos(){ heading("Tes vidéos en ligne.","Importe un MP4 depuis ton téléphone. Le serveur vérifie le format, la durée, la résolution et l’audio."); button(content,"Choisir une vidéo du téléphone",this::chooseVideo); for(int index=0; index<library.length(); index++){ org.json.JSONObject row=library.optJSONObject(index); org.json.JSONObject info=object(row,"analysis"); LinearLayout card=card(); card.addView(label(str(row,"name"),18,FG,true)); card.addView(label(number(info,"duration")+" s · "+info.optInt("width")+" × "+info.optInt("height")+"\n"+(info.optBoolean("audio")?"Audio présent":"Sans piste audio"),13,MUTED,false)); notes(card,info.optJSONArray("recommendations")); card.addView(label(str(info,"limitation"),12,MUTED,false)); button(card,"Lire cette vidéo",()->play(row)); button(card,"Analyser l’accroche et le montage",()->{ reviewMedia=row; feature="review"; load(); }); button(card,"Programmer une republication",()->{ feature="publish"; load(); }); button(card,"Supprimer du serveur",()->new AlertDialog.Builder(this).setTitle("Supprimer cette vidéo ?").setMessage(str(row,"name")).setNegativeButton("Garder",null).setPositiveButton("Supprimer",(dialog,button)->{ org.json.JSONObject body=new org.json.JSONObject(); put(body,"id",str(row,"id")); task(()->client.request("media/delete","POST",body),value->load()); }).show()); } button(content,"Actualiser les vidéos",this::load); }
 // Only videos served over HTTPS by the app's own server are played.
 private void play(org.json.JSONObject row){ Uri uri=Uri.parse(str(row,"url")); if(!"https".equals(uri.getScheme()) || !"media-server.example".equals(uri.getHost())){ error("Adresse vidéo invalide."); return; } VideoView video=new VideoView(this); MediaController controller=new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller); video.setVideoURI(uri); android.widget.FrameLayout frame=new android.widget.FrameLayout(this); frame.addView(video,new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(350), Gravity.CENTER)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(str(row,"name")).setView(frame).setPositiveButton("Fermer",null).create(); dialog.setOnDismissListener(value->video.stopPlayback()); video.setOnPreparedListener(value->video.start()); video.setOnErrorListener((value,what,extra)->{ Toast.makeText(this,"Vidéo indisponible ; actualise la bibliothèque.",Toast.LENGTH_LONG).show(); return true; }); dialog.show(); }
 /**
  * The measured-signals, strengths and improvements cards appear only when the review is marked
  * completed. Each question gets a spinner whose position maps to the stored answer: "YES" selects
  * 1, "NO" selects 2, anything else 0. Saving maps positions back through allowed, so position 2
  * sends "NO". The POST result replaces review and redraws this screen directly, keeping the
  * questions already loaded.
  */
 private void showReview(){ heading("Diagnostic de ta vidéo.","Relis la vidéo, puis renseigne la grille. Le VPS mesure aussi les changements visuels, les passages noirs et les silences."); LinearLayout header=card(); header.addView(label(str(reviewMedia,"name"),20,FG,true)); button(header,"Relire la vidéo",()->play(reviewMedia)); if(review.optBoolean("completed")){ org.json.JSONObject cues=object(review,"cues"); LinearLayout measured=card(); measured.addView(label("Signaux mesurés dans le fichier",20,FG,true)); measured.addView(label(number(cues,"scene_changes")+" changements visuels détectés\n"+number(cues,"black_seconds")+" s de passages noirs\n"+number(cues,"silence_seconds")+" s de silence",16,FG,false)); measured.addView(label("Images échantillonnées à 5 images/s ; des changements subtils peuvent ne pas être détectés.\nAnalyse : "+str(review,"generated_at"),12,MUTED,false)); LinearLayout strengths=card(); strengths.addView(label("Points validés par ta relecture",19,FG,true)); notes(strengths,review.optJSONArray("strengths")); LinearLayout next=card(); next.addView(label("Améliorations à tester",19,FG,true)); notes(next,review.optJSONArray("recommendations")); next.addView(label(str(review,"limitation"),12,MUTED,false)); org.json.JSONArray unverified=review.optJSONArray("unverified"); if(unverified!=null && unverified.length()>0){ LinearLayout unknown=card(); unknown.addView(label("Points restant à vérifier",19,FG,true)); notes(unknown,unverified); } } LinearLayout form=card(); form.addView(label("Ta grille de relecture",20,FG,true)); java.util.Map<String,Spinner> answers=new java.util.LinkedHashMap<>(); org.json.JSONObject existing=object(review,"annotations"); for(int index=0; index<reviewQuestions.length(); index++){ org.json.JSONObject question=reviewQuestions.optJSONObject(index); String id=str(question,"id"); Spinner choice=spinner(form,str(question,"title"),java.util.Arrays.asList("À vérifier","Oui","Non")); String value=existing.optString(id,"UNKNOWN"); choice.setSelection(value.equals("YES")?1:value.equals("NO")?2:0); answers.put(id,choice); } EditText note=field(form,"Tes observations sur l’accroche et le montage",true); note.setText(str(review,"note")); button(form,"Enregistrer et analyser cette vidéo",()->{ org.json.JSONObject body=new org.json.JSONObject(); org.json.JSONObject values=new org.json.JSONObject(); String[] allowed={"UNKNOWN","YES","NO"}; for(java.util.Map.Entry<String,Spinner> entry:answers.entrySet()) put(values,entry.getKey(),allowed[entry.getValue().getSelectedItemPosition()]); put(body,"id",str(reviewMedia,"id")); put(body,"annotations",values); put(body,"note",note.getText().toString()); task(()->client.request("media/review","POST",body),value->{ review=(org.json.JSONObject)value; content.removeAllViews(); buttons.clear(); showReview(); }); }); button(content,"Retour à mes vidéos",()->{ feature="videos"; load(); }); }
 /**
  * The status line has three cases: connected, configured but not connected, or not configured.
  * The connect button exists only for configured platforms, and the URL the server returns is
  * opened in a browser only if its scheme is https. Sync and disconnect are offered only for
  * connected accounts, and both reload the list on success.
  */
 private void showAccounts(){ heading("Tes comptes sociaux.","Autorise IxreVo auprès de chaque plateforme. Le navigateur s’ouvre uniquement pour leur connexion officielle."); for(int index=0; index<accounts.length(); index++){ org.json.JSONObject row=accounts.optJSONObject(index); String platform=str(row,"platform"); LinearLayout card=card(); card.addView(label(platform,20,FG,true)); card.addView(label(row.optBoolean("connected")?"Compte associé":(row.optBoolean("configured")?"Prêt à associer":"Application développeur à créer"),14,GREEN,true)); if(row.optBoolean("configured")) button(card,row.optBoolean("connected")?"Reconnecter ce compte":"Associer ce compte",()->{ org.json.JSONObject body=new org.json.JSONObject(); put(body,"platform",platform); task(()->client.request("accounts/connect","POST",body),value->{ Uri uri=Uri.parse(str((org.json.JSONObject)value,"url")); if(!"https".equals(uri.getScheme())){ error("Adresse d’autorisation invalide."); return; } try { startActivity(new Intent(Intent.ACTION_VIEW,uri)); } catch(Exception ex){ error("Navigateur indisponible."); } }); }); else card.addView(label("L’application développeur IxreVo et ses permissions doivent être configurées pour activer cette connexion.",13,MUTED,false)); if(row.optBoolean("connected")){ button(card,"Collecter les données du compte",()->{ org.json.JSONObject body=new org.json.JSONObject(); put(body,"platform",platform); task(()->client.request("sync","POST",body),value->{ Toast.makeText(this,"Relevé officiel enregistré",Toast.LENGTH_LONG).show(); load(); }); }); button(card,"Retirer cette connexion",()->new AlertDialog.Builder(this).setTitle("Déconnecter "+platform+" ?").setNegativeButton("Garder",null).setPositiveButton("Déconnecter",(dialog,button)->{ org.json.JSONObject body=new org.json.JSONObject(); put(body,"platform",platform); task(()->client.request("accounts/disconnect","POST",body),value->load()); }).show()); } } button(content,"Actualiser mes connexions",this::load); }
 /**
  * The error and message fields are concatenated into one line, so whichever is present shows.
  * Only rows whose status is QUEUED get a cancel button, which posts the row id and reloads.
  */
 private void showCalendar(){ heading("Ton calendrier.","Les publications approuvées sont traitées sur le VPS à l’heure prévue."); if(posts.length()==0) content.addView(label("Aucune publication programmée.",15,MUTED,false)); for(int index=0; index<posts.length(); index++){ org.json.JSONObject row=posts.optJSONObject(index); LinearLayout card=card(); card.addView(label(str(row,"platform")+" · "+postStatus(str(row,"status")),18,FG,true)); card.addView(label(str(row,"caption"),14,FG,false)); card.addView(label(str(row,"due"),12,MUTED,false)); card.addView(label(str(row,"error")+str(row,"message"),13,MUTED,false)); if("QUEUED".equals(str(row,"status"))) button(card,"Annuler cette destination",()->{ org.json.JSONObject body=new org.json.JSONObject(); put(body,"id",str(row,"id")); task(()->client.request("posts/cancel","POST",body),value->load()); }); } content.addView(label("Un transfert accepté peut encore être en traitement sur la plateforme. Vérifie le compte avant de considérer la vidéo comme publiée.",12,MUTED,false)); button(content,"Actualiser le suivi",this::load); button(content,"Préparer une publication",()->{ feature="publish"; load(); }); }
 /**
  * Maps server status codes to French labels; any other code is displayed unchanged.
  */
 private String postStatus(String value){ switch(value){ case "QUEUED": return "Programmée"; case "RUNNING": return "Transfert en cours"; case "SUBMITTED": return "Transfert accepté"; case "CHECK_REQUIRED": return "À vérifier sur la plateforme"; case "CANCELLED": return "Annulée"; default: return value; } }
 /**
  * Checkboxes of unconnected accounts are disabled, and each box's tag holds the platform sent
  * when it is checked. Privacy sends privacyValues at the spinner position. Kids maps 0 to null
  * and 2 to true; synthetic maps 0 to null and 1 to true. The TikTok and page spinners start with
  * a placeholder at 0, so position minus one indexes the loaded lists; -1 or an unloaded list
  * sends null. requestId is made once per render, so repeated submits from one form reuse it.
  */
 private void showPublisher(){ heading("Une vidéo. Plusieurs comptes.","Choisis la vidéo, la légende, la visibilité et l’heure. Relis tes choix avant de valider."); if(library.length()==0){ content.addView(label("Importe une vidéo pour préparer une publication.",15,MUTED,false)); button(content,"Importer une vidéo",()->{ feature="videos"; load(); }); return; } LinearLayout form=card(); java.util.List<String> names=new java.util.ArrayList<>(); for(int index=0; index<library.length(); index++) names.add(str(library.optJSONObject(index),"name")); Spinner media=spinner(form,"Vidéo",names); button(form,"Relire la vidéo sélectionnée",()->play(library.optJSONObject(media.getSelectedItemPosition()))); EditText caption=field(form,"Légende",true); java.util.List<CheckBox> targets=new java.util.ArrayList<>(); for(int index=0; index<accounts.length(); index++){ org.json.JSONObject account=accounts.optJSONObject(index); CheckBox box=check(form,str(account,"platform")+(account.optBoolean("connected")?"":" · compte à associer")); box.setTag(str(account,"platform")); box.setEnabled(account.optBoolean("connected")); targets.add(box); } String[] privacyValues={"PRIVATE","UNLISTED","PUBLIC"}; Spinner privacy=spinner(form,"Visibilité générale",java.util.Arrays.asList("Privée · YouTube","Non répertoriée · YouTube","Publique · nécessaire pour Instagram et Facebook")); Spinner kids=spinner(form,"YouTube · vidéo destinée aux enfants ?",java.util.Arrays.asList("Préciser","Non","Oui")); Spinner synthetic=spinner(form,"Contenu généré ou modifié par IA ?",java.util.Arrays.asList("Préciser","Oui","Non")); Spinner tiktokPrivacy=spinner(form,"Visibilité TikTok",new java.util.ArrayList<>(java.util.Arrays.asList("Charger les options du compte"))); java.util.List<String> tiktokOptions=new java.util.ArrayList<>(); boolean hasTikTok=false; for(int index=0; index<accounts.length(); index++) if("TIKTOK".equals(str(accounts.optJSONObject(index),"platform")) && accounts.optJSONObject(index).optBoolean("connected")) hasTikTok=true; if(hasTikTok) button(form,"Charger les visibilités TikTok",()->task(()->client.request("tiktok/creator","GET",null),value->{ org.json.JSONObject creator=(org.json.JSONObject)value; org.json.JSONArray options=creator.optJSONArray("privacy_level_options"); tiktokOptions.clear(); java.util.List<String> labels=new java.util.ArrayList<>(); labels.add("Choisir une visibilité"); if(options!=null) for(int option=0; option<options.length(); option++){ tiktokOptions.add(options.optString(option)); labels.add(options.optString(option)); } tiktokPrivacy.setAdapter(new android.widget.ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); Toast.makeText(this,str(creator,"creator_username"),Toast.LENGTH_LONG).show(); })); java.util.List<String> pageIds=new java.util.ArrayList<>(); Spinner page=spinner(form,"Page Facebook",new java.util.ArrayList<>(java.util.Arrays.asList("Charger les pages du compte"))); boolean hasFacebook=false; for(int index=0; index<accounts.length(); index++) if("FACEBOOK".equals(str(accounts.optJSONObject(index),"platform")) && accounts.optJSONObject(index).optBoolean("connected")) hasFacebook=true; if(hasFacebook) button(form,"Charger les pages Facebook autorisées",()->task(()->client.request("facebook/pages","GET",null),value->{ org.json.JSONArray options=(org.json.JSONArray)value; pageIds.clear(); java.util.List<String> labels=new java.util.ArrayList<>(); labels.add("Choisir une page"); for(int option=0; option<options.length(); option++){ org.json.JSONObject item=options.optJSONObject(option); pageIds.add(str(item,"id")); labels.add(str(item,"name")); } page.setAdapter(new android.widget.ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); })); timingButton=button(form,due==null?"Choisir une date · maintenant par défaut":"Changer la date prévue",this::selectDate); timingLabel=label(due==null?"Date prévue : dès validation":"Date prévue : "+dates.format(java.util.Date.from(Instant.parse(due))),13,MUTED,false); form.addView(timingLabel); CheckBox approval=check(form,"J’ai relu la vidéo, la légende, les destinations et la visibilité."); String requestId=UUID.randomUUID().toString().replace("-",""); button(form,"Valider et programmer",()->{ if(!approval.isChecked()){ error("Relis et valide les choix de publication."); return; } org.json.JSONArray targetValues=new org.json.JSONArray(); for(CheckBox box:targets) if(box.isChecked()) targetValues.put(box.getTag()); if(targetValues.length()==0){ error("Associe et sélectionne au moins un compte."); return; } org.json.JSONObject body=new org.json.JSONObject(); put(body,"request_id",requestId); put(body,"media_id",str(library.optJSONObject(media.getSelectedItemPosition()),"id")); put(body,"caption",caption.getText().toString()); put(body,"platforms",targetValues); put(body,"approved",true); put(body,"privacy",privacyValues[privacy.getSelectedItemPosition()]); put(body,"made_for_kids",kids.getSelectedItemPosition()==0?org.json.JSONObject.NULL:kids.getSelectedItemPosition()==2); put(body,"synthetic_media",synthetic.getSelectedItemPosition()==0?org.json.JSONObject.NULL:synthetic.getSelectedItemPosition()==1); int tiktokIndex=tiktokPrivacy.getSelectedItemPosition()-1; put(body,"tiktok_privacy",tiktokIndex>=0 && tiktokIndex<tiktokOptions.size()?tiktokOptions.get(tiktokIndex):org.json.JSONObject.NULL); int pageIndex=page.getSelectedItemPosition()-1; put(body,"page_id",pageIndex>=0 && pageIndex<pageIds.size()?pageIds.get(pageIndex):org.json.JSONObject.NULL); if(due!=null) put(body,"due",due); task(()->client.request("posts","POST",body),value->{ Toast.makeText(this,"Publications enregistrées sur le VPS",Toast.LENGTH_LONG).show(); feature="calendar"; load(); }); }); content.addView(label("Les autorisations et limites de visibilité sont fixées par les plateformes. TikTok impose notamment une validation de l’application pour la publication publique.",12,MUTED,false)); button(content,"Associer mes comptes sociaux",()->{ feature="accounts"; load(); }); button(content,"Voir le calendrier",()->{ feature="calendar"; load(); }); }
 /**
  * Opens a date picker and then a 24-hour time picker, both seeded with the current local time.
  * The chosen local time, with seconds and milliseconds zeroed, becomes an instant in UTC text
  * form stored in due. The label and button are updated in place, without redrawing the form.
  */
 private void selectDate(){ Calendar date=Calendar.getInstance(); new DatePickerDialog(this,(view,year,month,day)->new TimePickerDialog(this,(timeView,hour,minute)->{ date.set(year,month,day,hour,minute,0); date.set(Calendar.MILLISECOND,0); due= Instant.ofEpochMilli(date.getTimeInMillis()).toString(); timingButton.setText("Changer la date prévue"); timingLabel.setText("Date prévue : "+dates.format(date.getTime())); },date.get(Calendar.HOUR_OF_DAY),date.get(Calendar.MINUTE),true).show(),date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH)).show(); }
}
