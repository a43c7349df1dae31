/*
 * A survey row that shows one question's bold title and description from the session's question
 * list, with yes and no image buttons and a red label for the chosen answer. Unless
 * Session.answersSaved is already set, construction starts a background thread whose insert adds
 * an "not answered" response row (status 0) for this question. A tap writes YES or NO into the
 * shared Session.answer, and updateResponse then rewrites that row with status 2 and the label
 * text. The first successful answer also marks the whole survey response completed. The question
 * id passed in keys both writes, and session.surveyResponseId ties them to the current survey
 * response.
 */
package com.welvelia.activities.intropages.survey;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.model.DeviceInfo;
import com.welvelia.model.Session;
import com.welvelia.model.SurveyQuestion;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.database.tables.TableGateway;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.IdGenerator;

public class SurveyYesNoView extends SurveyResultLayout{

	/**
	 * Holds the localized yes or no text after a tap; updateResponse reads it back to get both the
	 * stored number and the stored text.
	 */
	private TextView answerTextView;
	private ImageButton yesBtn,noBtn;
	private String answer = "";
	private long surveyQuestionId;
	private String questionPublicRef;
	private Session session;
	private String responseId;
	/**
	 * Row id returned by the insert in saveAnswers; it keeps its previous value if the insert
	 * throws.
	 */
	private long questionRowId;
	
	public SurveyYesNoView(final Context context,int questionNumber,String questionRef, long questionId) {
		super(context);
		// The initial button highlight starts empty; the session's single answer field is shared
		// by all questions, so it does not say which answer belongs to this one.
		answer = "";
		setOrientation(LinearLayout.VERTICAL);
		// A null reference is stored as an empty string, so the QuestionPublicRef column gets ""
		// rather than null.
		if(questionRef == null){
			questionPublicRef = "";
		}else{
			questionPublicRef = questionRef;
		}
		surveyQuestionId = questionId;
		session = Session.getInstance();
		
		// questionNumber indexes session.surveyQuestions, so it must lie in 0..size-1 or
		// Vector.elementAt throws.
		SurveyQuestion question = session.surveyQuestions.elementAt(questionNumber);
		// set layout properties
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(120)));

		// add questions and answers
		TextView headerTextView = new TextView(context);
		headerTextView.setId(R.id.tvsurveyyesnoquestionheader);
		headerTextView.setTextSize(18f);
		headerTextView.setText(question.targetTitle);
		headerTextView.setTypeface(null, Typeface.BOLD);

		headerTextView.setTextColor(Color.BLACK);
		headerTextView.setPadding(0, ScreenDims.dp2px(10), 0, 0);
		headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		
		addView(headerTextView);

		TextView descriptionTextView = new TextView(context);
		descriptionTextView.setId(R.id.tvsurveyyesnoquestiondescription);
		descriptionTextView.setTextSize(16f);
		descriptionTextView.setText(question.targetDescription);		
		descriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
		descriptionTextView.setPadding(ScreenDims.dp2px(5), ScreenDims.dp2px(5), 0, ScreenDims.dp2px(10));
		descriptionTextView.setTextColor(Color.BLACK);

		
		
		addView(descriptionTextView);

		// A right-aligned horizontal row that holds, in order, the answer label, a spacer, the yes
		// button and the no button.
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(ScreenDims.dp2px(30), 0, 0, ScreenDims.dp2px(10));
		ll.setGravity(Gravity.RIGHT);

		addView(ll);

		answerTextView = new TextView(context);
		answerTextView.setText("");
		answerTextView.setTextSize(24f);
		answerTextView.setTypeface(null, Typeface.BOLD);
		answerTextView.setPadding(ScreenDims.dp2px(10), 0, 0, 0);
		answerTextView.setTextColor(Color.RED);

		// Blank text at 18sp gives a fixed gap between the answer label and the buttons.
		TextView extraSpace = new TextView(context);
		extraSpace.setTextSize(18f);
		extraSpace.setText("             ");
		
		yesBtn = new ImageButton(context);//yes button
		yesBtn.setImageResource(R.drawable.yesbtn);
		// A background resource of 0 clears the default button frame, so only the image shows.
		yesBtn.setBackgroundResource(0);
		yesBtn.setId(R.id.btnsurveyyesnoquestionyes);
		yesBtn.setPadding(0, 0, 0, 0);
		
		noBtn = new ImageButton(context);//no button.
		noBtn.setImageResource(R.drawable.nobtn1);
		noBtn.setId(R.id.btnsurveyyesnoquestionno);
		noBtn.setBackgroundResource(0);
		noBtn.setPadding(0, 0, 0, 0);
		
		
		// Picks the starting highlight: "yes" in any case shows the hover yes image, and any other
		// non-empty value highlights no.
		if (answer == "") {
			answerTextView.setText("");
		} else if(answer.equalsIgnoreCase("yes")){
			yesBtn.setImageResource(R.drawable.yesbtnhover);
			noBtn.setImageResource(R.drawable.nobtn1);
			answerTextView.setText(answer);
		}else{
			noBtn.setImageResource(R.drawable.nobtnhover);
			yesBtn.setImageResource(R.drawable.yesbtn);
			answerTextView.setText(answer);
		}

		ll.addView(answerTextView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(extraSpace,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(yesBtn,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(noBtn,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// add a divider unless this is the last question
		if (questionNumber != Session.getInstance().surveyQuestions.size() - 1) {

			TextView divider = new TextView(context);

			divider.setBackgroundResource(R.drawable.bg);
			// A 1-pixel line across the full width; with three questions, rows 0 and 1 get one and
			// row 2 does not.
			addView(divider, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		}
		
		
		yesBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// ResponseNumber later becomes 1 only when this label's text equals "YES" ignoring
				// case.
				answerTextView.setText(R.string.strYes);
				Session.getInstance().answer = "YES";
				updateResponse();
			}
		});
		noBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				answerTextView.setText(R.string.strNo);
				Session.getInstance().answer = "NO";
				updateResponse();
			}
		});
		
		
		// A question with no description drops every child, buttons included, and keeps only an
		// empty 100dp-high label; the save thread below still starts.
		if(question.targetDescription == null ){
			removeAllViews();
			TextView extlblView = new TextView(context);
			addView(extlblView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenDims.dp2px(100)));
		}
		// This flag is read here but not set anywhere in this class.
		if(!Session.getInstance().answersSaved){
			SaveAnswersThread thread = new SaveAnswersThread();
			thread.start();
		}
	}
		
	
	/**
	 * Builds two UPDATE statements from the label text and the stored ids and runs them through
	 * TableGateway.executeSql.
	 */
	public void updateResponse(){
		Session session = Session.getInstance();

	    // For example, a label "Yes" gives 1 and "No" gives 0.
	    int ResponseNumber = answerTextView.getText().toString().equalsIgnoreCase("YES")?1:0;

		// Single quotes in the label are doubled so the text stays inside the SQL string literal.
		// Status 2 marks the question answered; the row is matched by question id and the
		// session's survey response id.
		final String SQL = "UPDATE OA_SURVEYQUESTIONRESPONSE SET ResponseStatus = " + 2+ ", ResponseNumber = " + ResponseNumber +", ResponseText = '" + answerTextView.getText().toString().replace("'", "''") + "' WHERE SurveyQuestionID = " + surveyQuestionId + " AND SurveyResponseID = " + session.surveyResponseId;

	    TableGateway.executeSql(SQL);

	    // Only the first successful call stamps the survey response with status 2 and the current
	    // GMT time; if executeSql does not report true, the flag stays false and the next answer
	    // tries again.
	    if (!session.responseCompleted) {

	        final String SQL2 = "UPDATE OA_SURVEYRESPONSE SET ResponseStatus = " + 2 + " , CompletedDateTime = '" + DeviceInfo.currentGmtTimestamp() +  "' WHERE SurveyResponseID = " + session.surveyResponseId;


			Boolean result = TableGateway.executeSql(SQL2);
			if (result) {
			    Session.getInstance().responseCompleted = true;
			}

	    }
	}
	
	// inserts an unanswered response row for this question
	public void saveAnswers(){
		// The new row is question type 1 with status 0, number 0 and text "not answered";
		// responseId is a fresh id from IdGenerator.
		Session session = Session.getInstance();
		long surveyResponseId = session.surveyResponseId;
		int surveyId = IdGenerator.getSurveyId();
		IdGenerator.getPublicReference();
		responseId = null;
		responseId = IdGenerator.nextSurveyQuestionResponseId();
		
		ContentValues values = new ContentValues();
		
		values.put("SurveyQuestionResponseID", responseId);
		values.put("OrganizationID", session.organization.getId());
		values.put("SurveyResponseID", surveyResponseId);
		values.put("SurveyID", surveyId);
		values.put("SurveyQuestionID", surveyQuestionId);
		values.put("QuestionType", 1);
		values.put("QuestionPublicRef", questionPublicRef);
		values.put("ResponseStatus", 0);
		values.put("ResponseNumber", 0);
		values.put("ResponseText", "not answered");
		
		// A failed insert is only logged, and questionRowId is left unchanged.
		try {
			questionRowId = DatabaseHelper.getDatabase().insert("OA_SURVEYQUESTIONRESPONSE", null, values);
		} catch (Exception ex) {
	        Log.e("Database Error", "CustomView3,saveAnswers,line:186 - " + ex.getMessage());
	    }
		
	}
	
	/**
	 * Runs saveAnswers off the UI thread; the constructor does not wait for it, so the view is
	 * shown before the insert finishes.
	 */
	final class SaveAnswersThread extends Thread {
		@Override
		public void run() {
			saveAnswers();
		}
	}
}
