/*
 * Runs a creator-coaching flow against a cloud backend: a multi-step questionnaire, a positioning
 * brief, a saved diagnostic report and a revenue scenario calculator, with every view built in
 * code. Each screen is drawn by clearing the scroll content with reset and then adding cards,
 * fields and buttons. Every backend request goes through task, which calls CloudClient.request on
 * one background thread and returns to the UI thread. While a request runs, a busy flag disables
 * the buttons of the current screen. Questionnaire progress lives in intake, answers and step, and
 * persist mirrors them into SharedPreferences so a draft survives restarts until the intake POST
 * succeeds.
 */
package fr.ixrevo.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachingActivity extends Activity {
    /**
     * client is built in onCreate; if construction throws, the activity finishes before any view
     * exists, so no other method runs without it.
     */
    private CloudClient client; private SharedPreferences prefs;
    private LinearLayout content; private ScrollView scroll; private TextView status;
    /**
     * ARGB colours; BG also serves as the button text colour so labels stay readable on the GREEN
     * button fill.
     */
    private final int BG = 0xFF0D1119, CARD = 0xFF19202B, FG = 0xFFF3F5F7, MUTED = 0xFFA5B0BF, GREEN = 0xFFB8F36C;
    /**
     * One thread means requests run strictly one after another; onDestroy shuts it down, and
     * results arriving afterwards are dropped by the isDestroyed checks in task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * answers is the object nested under "answers" inside intake, and persist puts it back there
     * before serialising, so the saved intake string is the whole draft.
     */
    private JSONArray questions = new JSONArray(); private JSONObject intake = new JSONObject(), answers = new JSONObject(), suggestion = new JSONObject();
    /**
     * step ranges from 0 to questions.length(), where the upper value means the brief screen.
     * buttons holds only the current screen's buttons, because reset clears it, and task and idle
     * toggle exactly those.
     */
    private int step = 0; private boolean busy = false; private final List<Button> buttons = new ArrayList<>();

    @Override public void onCreate(Bundle saved) {
        // The "ixrevo" preferences hold the draft under coaching_draft and coaching_step.
        super.onCreate(saved); prefs = getSharedPreferences("ixrevo", MODE_PRIVATE);
        // The error message is shown as a toast; return stops the rest of the layout from being
        // built after finish.
        try { client = new CloudClient(this); } catch(Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the system window insets so the bar and content are not drawn under the
        // status or navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v,i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
        LinearLayout bar = new LinearLayout(this); bar.setPadding(dp(20),dp(8),dp(20),dp(8));
        Button back = new Button(this); back.setText("‹ IxreVo"); back.setOnClickListener(v -> finish()); bar.addView(back);
        // This label is later overwritten by task and idle to show request state.
        status = text("Diagnostic du créateur", 12, GREEN); bar.addView(status); root.addView(bar);
        scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(22),dp(18),dp(22),dp(32));
        // Height 0 with weight 1 makes the scroll view take all the height left below the bar.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
        // Only the exact extra "report" opens the report; any other or missing mode starts the
        // questionnaire with the saved bundle, so recreation restores the step.
        if("report".equals(getIntent().getStringExtra("mode"))) loadReport(); else loadQuestions(saved);
    }
    /**
     * The step goes into the bundle for recreation. Once the questions have loaded, persist also
     * writes it to prefs for a later launch; before that (report mode, or the list still loading)
     * the stored draft is left as it is.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("step", step); if(questions.length()>0) persist(); }
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    private int dp(int v) { return (int)(v*getResources().getDisplayMetrics().density+.5f); }
    private GradientDrawable shape(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(16)); return d; }
    /**
     * Sizes of 20 and above are bold, which covers card titles (21) and screen titles (29).
     */
    private TextView text(String value, int size, int color) { TextView t=new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setPadding(0,dp(6),0,dp(6)); if(size >= 20) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    /**
     * Each button joins the tracked list and starts disabled if a request is already running, so
     * idle later re-enables it with the rest.
     */
    private Button button(LinearLayout parent,String title,Runnable action){ Button b=new Button(this); b.setText(title); b.setAllCaps(false); b.setTextColor(BG); b.setBackground(shape(GREEN)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)); p.topMargin=dp(12); parent.addView(b,p); b.setOnClickListener(v->action.run()); buttons.add(b); b.setEnabled(!busy); return b; }
    private LinearLayout card(String title){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(16),dp(16),dp(16),dp(16)); c.setBackground(shape(CARD)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin=dp(16); content.addView(c,p); c.addView(text(title,21,FG)); return c; }
    private EditText field(LinearLayout parent,String title,String value){ parent.addView(text(title,14,MUTED)); EditText e=new EditText(this); e.setText(value); e.setTextColor(FG); e.setHintTextColor(MUTED); e.setSingleLine(true); e.setPadding(dp(12),dp(8),dp(12),dp(8)); e.setBackground(shape(0xFF28313D)); parent.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(55))); return e; }
    /**
     * The scroll to top is posted so it runs after the new views are laid out.
     */
    private void reset(String title,String subtitle){ content.removeAllViews(); buttons.clear(); content.addView(text(title,29,FG)); content.addView(text(subtitle,14,MUTED)); scroll.post(()->scroll.fullScroll(View.FOCUS_UP)); }
    /**
     * Turns the checked JSONException into an unchecked one so lambdas and listeners can call put
     * without try blocks.
     */
    private void put(JSONObject object,String key,Object value){ try{ object.put(key,value); }catch(JSONException error){ throw new IllegalArgumentException(error); } }
    private void error(String value){ new AlertDialog.Builder(this).setTitle("IxreVo").setMessage(value).setPositiveButton("Fermer",null).show(); }
    /**
     * Done receives an untyped result, which each caller casts to JSONObject.
     */
    private interface Work { Object run() throws Exception; } private interface Done { void accept(Object value); }
    // Runs work on the background thread, then hands its result (or error) back on the UI thread.
    private void task(Work work,Done done){ if(busy) return; busy=true; status.setText("VPS · opération en cours…"); for(Button b:buttons)b.setEnabled(false); worker.execute(()->{ try{ Object result=work.run(); runOnUiThread(()->{ if(isDestroyed()) return; idle(); done.accept(result); }); }catch(Exception error){ runOnUiThread(()->{ if(isDestroyed()) return; idle(); error(error.getMessage()); }); } }); }
    /**
     * idle runs before the done callback, so a callback that starts another task is not rejected
     * by the busy flag.
     */
    private void idle(){ busy=false; status.setText("VPS · connecté"); for(Button b:buttons)b.setEnabled(true); }
    /**
     * apply writes asynchronously, so frequent calls from text watchers do not block the UI
     * thread.
     */
    private void persist(){ put(intake,"answers",answers); prefs.edit().putString("coaching_draft", intake.toString()).putInt("coaching_step", step).apply(); }
    /**
     * Order matters: a stored draft that parses replaces the server intake entirely, while an
     * unparseable draft is ignored and the server intake stays. answers is taken from whichever
     * intake won. step comes from the bundle on recreation, otherwise from prefs, then is clamped;
     * for example, a stored 9 with 6 questions becomes 6 and opens the brief.
     */
    private void loadQuestions(Bundle saved){ task(()->client.request("coaching/questions","GET",null),value->{ JSONObject data=(JSONObject)value; questions=data.optJSONArray("questions"); intake=data.optJSONObject("intake"); if(intake==null)intake=new JSONObject(); String draft=prefs.getString("coaching_draft", ""); if(!draft.isEmpty()){ try{ intake=new JSONObject(draft); }catch(JSONException ignored){} } suggestion=data.optJSONObject("suggestion"); if(suggestion==null)suggestion=new JSONObject(); answers=intake.optJSONObject("answers"); if(answers==null)answers=new JSONObject(); step=saved!=null?saved.getInt("step",0):prefs.getInt("coaching_step",0); step=Math.max(0,Math.min(step,questions.length())); showQuestion(); }); }
    /**
     * Each radio is checked from the stored answer before the listener is attached, so restoring a
     * screen does not trigger a persist. The listener stores the option text kept in the tag under
     * the question id and persists at once, so a choice survives even without pressing Continuer.
     * Continuer refuses to advance until that id has an answer.
     */
    private void showQuestion(){ if(step==questions.length()){ showBrief(); return; } JSONObject q=questions.optJSONObject(step); String id=q.optString("id"); reset(q.optString("title"),"Question " + (step+1) + " / " + questions.length() + " · Réponses modifiables à tout moment."); RadioGroup group=new RadioGroup(this); group.setOrientation(RadioGroup.VERTICAL); JSONArray options=q.optJSONArray("options"); for(int i=0;i<options.length();i++){ String option=options.optString(i); RadioButton radio=new RadioButton(this); radio.setId(View.generateViewId()); radio.setText(option); radio.setTextColor(FG); radio.setTextSize(16); radio.setPadding(dp(8),dp(8),dp(8),dp(8)); radio.setTag(option); group.addView(radio,new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(70))); radio.setChecked(option.equals(answers.optString(id))); } content.addView(group); group.setOnCheckedChangeListener((parent,checked)->{ View selected=parent.findViewById(checked); if(selected!=null){ put(answers,id,selected.getTag()); persist(); } }); button(content,"Continuer",()->{ if(!answers.has(id)){ error("Choisis une réponse pour continuer."); return; } step++; persist(); showQuestion(); }); if(step>0)button(content,"Question précédente",()->{ step--; persist(); showQuestion(); }); button(content,"Voir mon diagnostic enregistré",this::loadReport); }
    /**
     * Handle and niche show the intake value and fall back to the server suggestion only when it
     * is empty; audience has no suggestion. Watchers persist on every keystroke. The save button
     * copies the fields again and posts intake. Only on success are the draft keys removed and
     * RESULT_OK returned, so a failed post keeps the draft. Going back sets step to the last
     * question.
     */
    private void showBrief(){ reset("Ton positionnement.","Précise le compte à analyser et le public auquel tu t’adresses."); String knownHandle=intake.optString("handle",""); String knownNiche=intake.optString("niche",""); EditText handle=field(content,"Pseudo du compte",knownHandle.isEmpty()?suggestion.optString("handle",""):knownHandle); EditText niche=field(content,"Niche / sujets de ton contenu",knownNiche.isEmpty()?suggestion.optString("niche",""):knownNiche); EditText audience=field(content,"Audience visée",intake.optString("audience","")); content.addView(text("La suggestion de sujets vient des légendes importées. Confirme-la ou modifie-la avant d’enregistrer.",12,MUTED)); EditText[] fields={handle,niche,audience}; String[] ids={"handle","niche","audience"}; for(int i=0;i<fields.length;i++){ String key=ids[i]; fields[i].addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){} public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ put(intake,key,s.toString()); persist(); }}); } button(content,"Enregistrer et retrouver mes tâches",()->{ put(intake,"handle",handle.getText().toString()); put(intake,"niche",niche.getText().toString()); put(intake,"audience",audience.getText().toString()); put(intake,"answers",answers); persist(); task(()->client.request("coaching/intake","POST",intake),value->{ prefs.edit().remove("coaching_draft").remove("coaching_step").apply(); returnHome(); }); }); button(content,"Question précédente",()->{ step--; persist(); showQuestion(); }); }
    /**
     * A null or empty list shows a placeholder line instead of bullets.
     */
    private void lines(LinearLayout parent,JSONArray values){ if(values==null||values.length()==0){ parent.addView(text("Pas assez d’informations pour conclure.",14,MUTED)); return; } for(int i=0;i<values.length();i++) parent.addView(text("• " + values.optString(i),15,FG)); }
    private void loadReport(){ task(()->client.request("coaching/report","GET",null),value->showReport((JSONObject)value)); }
    /**
     * RESULT_OK tells the caller the user finished here rather than backing out.
     */
    private void returnHome(){ setResult(RESULT_OK); finish(); }
    /**
     * The handle and target lines appear only when the report's intake is marked completed, and
     * they read its nested answers object. Hashtags are joined with spaces and trimmed, and the
     * same string is copied to the clipboard. The questionnaire button clears the draft keys and
     * passes null, so loadQuestions reads step 0 from prefs and starts from the server intake.
     */
    private void showReport(JSONObject report){ reset("Ton diagnostic.","Questionnaire personnel et observations disponibles, sans promesse de vues."); JSONObject reportIntake=report.optJSONObject("intake"); LinearLayout box=card("Positionnement"); box.addView(text(report.optString("summary"),16,FG)); box.addView(text("Généré : " + report.optString("generated_at"),12,MUTED)); if(reportIntake!=null&&reportIntake.optBoolean("completed")){ box.addView(text("@" + reportIntake.optString("handle") + " · " + reportIntake.optJSONObject("answers").optString("platform"),15,GREEN)); box.addView(text("Objectif à trois mois : "+reportIntake.optJSONObject("answers").optString("followers_target")+" abonnés · objectif déclaré",13,MUTED)); } lines(card("Points forts"), report.optJSONArray("strengths")); lines(card("Points à améliorer"), report.optJSONArray("weaknesses")); lines(card("Tes priorités"), report.optJSONArray("priorities")); JSONObject measured=report.optJSONObject("measured"); if(measured!=null){ LinearLayout m=card("Observations du compte"); m.addView(text(measured.optInt("measured_videos") + " vidéos mesurées · " + measured.optInt("views_total") + " vues cumulées",16,FG)); m.addView(text("Relevé : " + measured.optString("observed_at"),12,MUTED)); JSONObject positioning=measured.optJSONObject("positioning"); if(positioning!=null){ JSONArray topics=positioning.optJSONArray("topics"); if(topics!=null)for(int i=0;i<topics.length();i++){ JSONObject topic=topics.optJSONObject(i); m.addView(text(topic.optString("name")+" · "+topic.optInt("videos")+" légendes",14,FG)); } m.addView(text(positioning.optString("limitation"),12,MUTED)); } } LinearLayout rec=card("Hashtags proposés"); JSONArray tags=report.optJSONArray("hashtags"); StringBuilder list=new StringBuilder(); if(tags!=null)for(int i=0;i<tags.length();i++)list.append(tags.optString(i)).append(" "); rec.addView(text(list.toString().trim(),16,GREEN)); rec.addView(text(report.optString("hashtags_basis"),12,MUTED)); button(rec,"Copier les hashtags",()->{ ClipboardManager manager=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); manager.setPrimaryClip(ClipData.newPlainText("IxreVo",list.toString().trim())); Toast.makeText(this,"Hashtags copiés",Toast.LENGTH_SHORT).show(); }); button(content,"Retour à l’accueil · mes tâches",this::returnHome); content.addView(text(report.optString("limitation"),12,MUTED)); button(content,"Compléter ou modifier mon questionnaire",()->{ prefs.edit().remove("coaching_draft").remove("coaching_step").apply(); step=0; loadQuestions(null); }); button(content,"Voir les métriques du profil",()->{ Intent i=new Intent(this,OnlineFeaturesActivity.class); i.putExtra("feature","profile"); startActivity(i); }); button(content,"Analyser une vidéo",()->{ Intent i=new Intent(this,OnlineFeaturesActivity.class); i.putExtra("feature","videos"); startActivity(i); }); button(content,"Simuler mes sources de revenus",this::showRevenue); }
    /**
     * Every field starts at "0". On calculate, each value is parsed with a comma read as a decimal
     * point ("12,5" becomes 12.5), and one non-number aborts with a dialog before any request.
     * Results are formatted with the French locale to two decimals, so 1234.5 shows as "1234,50
     * €". Each press appends another result card because reset is not called. The scroll is posted
     * so the card's getTop is valid after layout.
     */
    private void showRevenue(){ reset("Tes scénarios de revenus.","Renseigne tes propres hypothèses mensuelles. Ce calcul ne prédit pas les revenus de ton compte."); String[][] items={{"sponsors","Nombre de partenariats"},{"sponsor_fee","Montant par partenariat (€)"},{"affiliate_sales","Ventes affiliées"},{"affiliate_commission","Commission par vente (€)"},{"eligible_views","Vues effectivement monétisables"},{"rpm","Revenu pour 1 000 vues (€)"},{"clients","Clients accompagnés"},{"client_fee","Montant par client (€)"}}; Map<String,EditText>inputs=new LinkedHashMap<>(); for(String[]item:items){ EditText e=field(content,item[1],"0"); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); inputs.put(item[0],e); } button(content,"Calculer mon scénario",()->{ JSONObject body=new JSONObject(); try{ for(Map.Entry<String,EditText>entry:inputs.entrySet())body.put(entry.getKey(),Double.parseDouble(entry.getValue().getText().toString().replace(',','.'))); }catch(Exception error){ error("Renseigne un nombre dans chaque champ."); return; } task(()->client.request("coaching/revenue","POST",body),value->{ JSONObject result=(JSONObject)value; LinearLayout out=card("Scénario mensuel · brut"); JSONObject sources=result.optJSONObject("sources"); Iterator<String>keys=sources.keys(); while(keys.hasNext()){ String key=keys.next(); out.addView(text(key+" : "+String.format(Locale.FRANCE,"%.2f €",sources.optDouble(key)),16,FG)); } out.addView(text("Total : "+String.format(Locale.FRANCE,"%.2f €",result.optDouble("total")),21,GREEN)); out.addView(text(result.optString("limitation"),12,MUTED)); scroll.post(()->scroll.smoothScrollTo(0,out.getTop())); }); }); button(content,"Revenir au diagnostic",this::loadReport); }
}
