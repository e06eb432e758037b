/*
 * Runs a timed multiple-choice quiz over a list of trivia results passed in the launching intent,
 * showing one question at a time with four shuffled, URL-decoded options. onCreate binds the
 * views, reads the list, starts one countdown for the whole quiz and shows the first question; the
 * next card then advances through NextQuestions, which rebuilds and shuffles the options. Every
 * handler shares index, the 0-based position of the next question to show, so index - 1 is the
 * question on screen. An answer tap grades the choice, colours the buttons and locks them until
 * the next question. Submit, confirming quit, or Yes in the time-up dialog each open the results
 * screen with correctAnswers.
 */
package com.elsaTo.kiddash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.elsaTo.kiddash.API.trivia_api.ResultModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QuestionsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = QuestionsActivity.class.getSimpleName();
    TextView mQuestions;
    CardView mNextQuestionButton;
    CardView mSubmitButton;
    CardView mPreviousQuestionButton;
    TextView mNumberOfQuestions;
    TextView timeRemaining;
    TextView mScore;
    /**
     * Starts at 1 because onCreate shows question 0 directly, and NextQuestions increments it
     * after each display.
     */
    private int index = 1;
    /**
     * Counts answers graded correct, at most one per question, since grading disables every answer
     * button.
     */
    private int correctAnswers;
    /**
     * Filled in init from answerButtonIds, so slot i holds the button labelled with the i-th
     * letter.
     */
    Button[] answerButtons = new Button[4];
    /**
     * Must stay the same length and order as answerButtons, which map to A to D.
     */
    private int[] answerButtonIds = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    /**
     * Each entry must offer at least three incorrect answers, because four options are read by
     * position.
     */
    private ArrayList<ResultModel> mTriviaResultsArrayList;
    /**
     * Options of the question on screen, still URL-encoded; they are decoded only when written to
     * a button.
     */
    private ArrayList<String> questionOptionsArrayList;
    /**
     * A single countdown for the whole quiz, never restarted per question; it is cancelled in
     * onDestroy.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        // init must run before getIncomingIntent, because the lambdas set there replace the
        // listeners init puts on the next and previous cards.
        init();
        mTriviaResultsArrayList = new ArrayList<>();
        correctAnswers = 0;
        getIncomingIntent();
        setQuestionsToText();
    }

    private void getIncomingIntent() {
        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra("BUNDLE");
        // Expects the launching intent to carry a bundle under BUNDLE holding the list under
        // Questions; without it, args is null and this line throws.
        mTriviaResultsArrayList = (ArrayList<ResultModel>) args.getSerializable("Questions");
        timerForQuestion();

        // Grading disables the answer buttons, so after advancing they are recoloured and enabled
        // again.
        findViewById(R.id.nextQuestion).setOnClickListener(v -> {
            NextQuestions();
            setBackgroundButtonToNormal();
            for (int i = 0; i < answerButtons.length; i++) {
                answerButtons[i].setEnabled(true);
            }

        });
        // Despite its id, this card asks to quit: yes ends the quiz with the score so far, and No
        // only closes the dialog.
        findViewById(R.id.previousQuestion).setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(QuestionsActivity.this);
            dialog.setMessage("Are you sure you want to quit");
            dialog.setNeutralButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.setPositiveButton("yes", (dialog1, which) -> {
                sendResultsToResultsActivity();

            });
            dialog.create().show();

        });

    }

    private void sendResultsToResultsActivity() {
        Intent intent = new Intent(QuestionsActivity.this, Result.class);
        intent.putExtra("CorrectAnswer", correctAnswers);
        // The total is the full list size, so quitting early still reports, for example, 3 of 10
        // after only four questions.
        intent.putExtra("TotalQuestions", mTriviaResultsArrayList.size());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
        finish();
    }

    private void init() {
        for (int i = 0; i < answerButtons.length; i++) {
            // Every answer button reports its taps to onClick, which maps the view id back to its
            // button.
            answerButtons[i] = findViewById(answerButtonIds[i]);
            answerButtons[i].setOnClickListener(this);
        }
        mQuestions = findViewById(R.id.questions);
        mNextQuestionButton = findViewById(R.id.nextQuestion);
        mPreviousQuestionButton = findViewById(R.id.previousQuestion);
        mNumberOfQuestions = findViewById(R.id.numOfQuestion);
        timeRemaining = findViewById(R.id.quiz_timer);
        mSubmitButton = findViewById(R.id.submit);
        mScore = findViewById(R.id.score);
        mNextQuestionButton.setOnClickListener(this);
        mPreviousQuestionButton.setOnClickListener(this);

    }

    /**
     * Button text carries a four-character prefix, so a match compares the text after it. For
     * example, "A.  Paris" matches "Paris", and "A.  150" doesn't match "15".
     */
    private void AnswerIsCorrect(Button answerButton) {
        // index - 1 is the question currently shown
        if (answerButton.getText().toString().substring(4).equals(urlDecode(mTriviaResultsArrayList.get(index - 1).correctAnswer))) {
            // A correct choice turns green and adds one to the score; the score label itself
            // refreshes only when the next question is shown.
            answerButton.setBackgroundColor(getResources().getColor(R.color.green));
            correctAnswers = correctAnswers + 1;
        } else {
            answerButton.setBackgroundColor(getResources().getColor(R.color.Red));
            // A wrong choice turns red, and the button holding the right answer is then
            // highlighted.
            getCorrectAnswerIfClickWrong();

        }
        // Locks all four buttons so a second tap on the same question can't be graded; the next
        // card enables them again.
        for (int i = 0; i < answerButtons.length; i++) {
            answerButtons[i].setEnabled(false);
        }

    }

    private void setQuestionsToText() {
        questionOptionsArrayList = new ArrayList<>();
        // The correct answer is added first and then shuffled with the others, so its letter
        // varies; grading finds it by text rather than by position.
        questionOptionsArrayList.add(mTriviaResultsArrayList.get(0).correctAnswer);
        questionOptionsArrayList.addAll(mTriviaResultsArrayList.get(0).getIncorrectAnswers());
        Collections.shuffle(questionOptionsArrayList);
        mQuestions.setText(urlDecode(mTriviaResultsArrayList.get(0).getQuestion()));
        answerButtons[0].setText("A.  " + urlDecode(questionOptionsArrayList.get(0)));
        answerButtons[1].setText("B.  " + urlDecode(questionOptionsArrayList.get(1)));
        answerButtons[2].setText("C.  " + urlDecode(questionOptionsArrayList.get(2)));
        answerButtons[3].setText("D.  " + urlDecode(questionOptionsArrayList.get(3)));
        // The first question is fixed at 01; later labels come from numOfQuestion.
        mNumberOfQuestions.setText("01/" + mTriviaResultsArrayList.size());
        mScore.setText(numOfScore());

    }


    private void NextQuestions() {
        Log.d(TAG, "Correct Answer" + mTriviaResultsArrayList.get(index).correctAnswer);
        // The last question has index size - 1, so once index reaches size no question is drawn,
        // but index still grows below.
        if (index < mTriviaResultsArrayList.size()) {
            buildOptionsArray();
            mQuestions.setText(urlDecode(mTriviaResultsArrayList.get(index).getQuestion()));
            answerButtons[0].setText("A.  " + urlDecode(questionOptionsArrayList.get(0)));
            answerButtons[1].setText("B.  " + urlDecode(questionOptionsArrayList.get(1)));
            answerButtons[2].setText("C.  " + urlDecode(questionOptionsArrayList.get(2)));
            answerButtons[3].setText("D.  " + urlDecode(questionOptionsArrayList.get(3)));
            mNumberOfQuestions.setText(numOfQuestion());
            mScore.setText(numOfScore());
            // When the question at size - 1 is displayed (for example index 9 of 10), the next
            // card is hidden and submit becomes the way forward.
            if (index == mTriviaResultsArrayList.size() - 1) {
                mNextQuestionButton.setVisibility(View.GONE);
                mSubmitButton.setVisibility(View.VISIBLE);
                mSubmitButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendResultsToResultsActivity();
                    }
                });
            }


        }

        // Advancing after display keeps index one past the question on screen.
        index = index + 1;
    }

    @Override
    public void onClick(View v) {
        // Only answer-button taps arrive here, because the cards' listeners were replaced; any
        // other id falls through unhandled.
        switch (v.getId()) {
            case R.id.answer1:

                AnswerIsCorrect(answerButtons[0]);
                break;
            case R.id.answer2:
                AnswerIsCorrect(answerButtons[1]);
                break;
            case R.id.answer3:
                AnswerIsCorrect(answerButtons[2]);
                break;
            case R.id.answer4:
                AnswerIsCorrect(answerButtons[3]);
                break;

        }

    }

    private void setBackgroundButtonToNormal() {
        for (int i = 0; i < answerButtons.length; i++) {
            answerButtons[i].setTextColor(getResources().getColor(R.color.colorPrimary));
            answerButtons[i].setBackgroundColor(getResources().getColor(R.color.white));
        }

    }

    private void getCorrectAnswerIfClickWrong() {
        // Maps every button to the decoded correct answer of the shown question; when index is 1,
        // both branches read question 0.
        Map<Button, String> hash = new HashMap<>();
        for (int i = 0; i < answerButtons.length; i++) {
            if (index > 1) {
                hash.put(answerButtons[i], urlDecode(mTriviaResultsArrayList.get(index - 1).correctAnswer));
            } else {
                hash.put(answerButtons[i], urlDecode(mTriviaResultsArrayList.get(0).correctAnswer));

            }

        }


        for (Map.Entry<Button, String> entry : hash.entrySet()) {
            // substring(4) drops the letter prefix before comparing, so each button whose option
            // text equals the correct answer is marked.
            if (entry.getKey().getText().toString().substring(4).equals(entry.getValue())) {
                entry.getKey().setBackground(getResources().getDrawable(R.drawable.shapewrong));
                entry.getKey().setTextColor(getResources().getColor(R.color.green));
            }

        }
    }

    private String numOfQuestion() {
        // This is called before index is incremented, so the question at index gets number index +
        // 1; for example, index 1 in a list of 10 gives 02/10.
        int x = index + 1;
        int y = mTriviaResultsArrayList.size();
        return String.format(Locale.getDefault(), "%02d/%02d", x, y);
    }

    private String numOfScore() {
        int x = correctAnswers;
        // Pads both numbers to two digits; for example, 3 correct out of 10 shows 03/10.
        int y = mTriviaResultsArrayList.size();
        return String.format(Locale.getDefault(), "%02d/%02d", x, y);
    }

    private void timerForQuestion() {
        // 200000 ms ticking every 1000 ms gives 3:20 for the whole quiz, not for a single
        // question.
        timer = new CountDownTimer(200000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125000 ms left gives 125 s, shown as 02:05; toIntExact can't
                // overflow, since the count stays at or below 200.
                long secondsAlready = millisUntilFinished / 1000;
                int seconds = Math.toIntExact(secondsAlready % 60);
                int minutes = Math.toIntExact((secondsAlready / 60) % 60);
                timeRemaining.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                Toast.makeText(QuestionsActivity.this, "Question time is over ", Toast.LENGTH_LONG).show();
                AlertDialog.Builder builder = new AlertDialog.Builder(QuestionsActivity.this);
                builder.setTitle("Time elapsed");
                builder.setMessage("Time given for a particular question have elapsed, click yes to gain " +
                        "30 more seconds");
                // Yes shows a toast, then closes the quiz and opens the results; No just dismisses
                // the dialog, with the timer already stopped.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(QuestionsActivity.this, "Ads not ready", Toast.LENGTH_SHORT).show();
                        sendResultsToResultsActivity();
                    }
                }).setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert = builder.create();
                // The timer is cancelled only in onDestroy, so it can finish while the screen is
                // closing. Showing a dialog then is skipped.
                if (!isFinishing()) {
                    alert.show();

                }

            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and the finish callback once the screen is destroyed.
        timer.cancel();
    }

    private String urlDecode(String s) {
        String result = null;
        try {
            // Turns percent escapes and '+' into text, so "What%20is+it" becomes "What is it";
            // returns null if UTF-8 is reported unsupported.
            result = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void buildOptionsArray() {
        // Same option building as for question 0, but for the question at index; it runs before
        // index is incremented.
        questionOptionsArrayList = new ArrayList<>();
        questionOptionsArrayList.add(mTriviaResultsArrayList.get(index).correctAnswer);
        questionOptionsArrayList.addAll(mTriviaResultsArrayList.get(index).getIncorrectAnswers());
        Collections.shuffle(questionOptionsArrayList);
    }

}
