/*
 * Runs a coach chat about one finished game in a fragment that builds its own views: a scrolling
 * column of messages above a hidden progress bar. onCreate makes a GptPresenter for the game and
 * the signed-in player and loads its API key and prompts. onStart starts the presenter's listening
 * and asks the opening question once, and onStop stops the listening. The presenter calls back
 * through GptView to redraw the messages, toggle the progress bar and report feedback, which is
 * logged as an event. The follow-up buttons and the yes/no row call back into the presenter.
 */
package com.selmetec.chatgpt.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valledor.chess.R
import com.dorvinex.chessapp.helper.ApiKeyProvider
import com.dorvinex.chessapp.pojo.GameOverPojo
import com.dorvinex.chessapp.ui.aftergame.AfterGamePresenter
import com.dorvinex.chessapp.util.AppUtils
import com.selmetec.analysispro.ui.AnalysisFragment
import com.selmetec.chatgpt.ChatGptMessage
import com.selmetec.chatgpt.GptPresenter
import com.selmetec.chatgpt.GptView

/**
 * The coach chat about a finished game: it asks the question chosen on the game over screen, then
 * shows the answers, the yes/no rating of the last answer and the follow-up questions. The
 * prompts come from the setting "chatgpt.prompts", else from the game over screen's built-in list.
 */
class ChatGptQuestionFragments : Fragment(), GptView {

    /**
     * Made in onCreate, so later uses go through ?. and do nothing while it is null.
     */
    private var presenter: GptPresenter? = null
    private var gameOver: GameOverPojo? = null
    private var messageList: LinearLayout? = null
    private var progress: ProgressBar? = null
    /**
     * True once the opening question has been sent. It is saved across recreation so that onStart,
     * which runs on each return to the screen, does not send the question again.
     */
    private var asked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        asked = savedInstanceState?.getBoolean("asked", false) ?: false
        gameOver = requireArguments().getParcelable("gameover")
        val gptPresenter = GptPresenter(this, requireContext(), gameOver, AppUtils.getPlayer(context).playerId)
        // The key and prompts are loaded here, before onStart can send the first query.
        gptPresenter.loadApiKey(requireContext())
        gptPresenter.loadPrompts(ApiKeyProvider.getString("chatgpt.prompts", null) ?: AfterGamePresenter.backup)
        presenter = gptPresenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        messageList = LinearLayout(context).also { it.orientation = LinearLayout.VERTICAL }
        progress = ProgressBar(context).also { it.visibility = View.GONE }
        root.addView(messageList)
        root.addView(progress)
        val scroll = ScrollView(context)
        scroll.addView(root)
        return scroll
    }

    /**
     * Listening runs only from onStart to onStop, so presenter updates arrive while the screen is
     * started.
     */
    override fun onStart() {
        super.onStart()
        presenter?.startListening()
        val question = requireArguments().getString("question")
        // Example: on the first start with a question, asked becomes true and the question is
        // sent. After a rotation asked is restored as true, so the new fragment only resumes
        // listening.
        if (!asked && question != null) {
            asked = true
            ask(question)
        }
    }

    override fun onStop() {
        super.onStop()
        presenter?.stopListening()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("asked", asked)
    }

    /**
     * The question may be given by its key or by the text shown to the player.
     */
    private fun ask(question: String) {
        // Nothing is asked without a presenter or without the game's PGN.
        val gptPresenter = presenter ?: return
        val pgn = gameOver?.pgn ?: return
        // The text is matched against each key's shown question. With no match the text itself is
        // taken as the key, which is what the follow-up buttons pass.
        val key = gptPresenter.keys.firstOrNull { gptPresenter.getUserQuestion(it) == question } ?: question
        // The move-by-move follow-up has no prompt (GptPresenter.loadPrompts): it opens the game's
        // analysis, as the game over screen does, instead of asking the coach.
        if (key == "Explore move by move analysis") {
            // Swaps the main content for the analysis of this game with an empty move list. It is
            // put on the back stack so Back returns to the chat.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.content_main, AnalysisFragment.newInstance(ArrayList(), gameOver, false), "analysisfrag").addToBackStack(null).commit()
            return
        }
        // Both presenter calls take the resolved key, not the shown text.
        gptPresenter.askCustomQuestion(key)
        gptPresenter.sendQuery(key, pgn)
    }

    override fun showMessages(messages: List<ChatGptMessage>) {
        val list = messageList ?: return
        // Each call redraws from scratch, so the list given must be the whole conversation.
        list.removeAllViews()
        for (message in messages) {
            val text = TextView(context)
            text.text = message.message
            // A message of type 2 is aligned to the end, and every other type to the start.
            text.gravity = if (message.type == 2) Gravity.END else Gravity.START
            list.addView(text)
            // Only a message whose likedislike is 3 gets the rating row, and its buttons send the
            // answer to the presenter.
            if (message.likedislike == 3) {
                val rating = LinearLayout(context)
                rating.addView(TextView(context).also { it.setText(R.string.was_this_helpful) })
                rating.addView(Button(context).also {
                    it.setText(R.string.yes)
                    it.setOnClickListener { presenter?.answerYes() }
                })
                rating.addView(Button(context).also {
                    it.setText(R.string.no)
                    it.setOnClickListener { presenter?.answerNo() }
                })
                list.addView(rating)
            }
            // Each follow-up key becomes a button labelled with its shown question, or with the
            // key when the presenter gives none. Tapping it goes through ask, so the move-by-move
            // follow-up opens the analysis screen.
            for (followUp in message.followUps) {
                list.addView(Button(context).also {
                    it.text = presenter?.getUserQuestion(followUp) ?: followUp
                    it.setOnClickListener { ask(followUp) }
                })
            }
        }
    }

    override fun showLoading() {
        progress?.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        progress?.visibility = View.GONE
    }

    override fun onFeedback(answer: String, question: String?) {
        val params = HashMap<String, Any?>()
        params["answer"] = answer
        params["question"] = question
        // The question may be null and is logged as given.
        AppUtils.logEvent(context, "gpt_feedback", params)
    }

    companion object {
        @JvmStatic
        fun newInstance(gameOverPojo: GameOverPojo, question: String): ChatGptQuestionFragments {
            // The "gameover" argument is read in onCreate and the "question" argument in onStart.
            val fragment = ChatGptQuestionFragments()
            val args = Bundle()
            args.putParcelable("gameover", gameOverPojo)
            args.putString("question", question)
            fragment.arguments = args
            return fragment
        }

        /**
         * The rating a coach prompt starts with: not rated, so no yes/no is asked for it.
         */
        @JvmStatic
        fun getLikeDislike(): Int = 0
    }
}
