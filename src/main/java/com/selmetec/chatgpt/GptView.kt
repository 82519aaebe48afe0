package com.selmetec.chatgpt

/**
 * The chat screen GptPresenter talks to.
 */
interface GptView {
    fun showMessages(messages: List<ChatGptMessage>)
    fun showLoading()
    fun hideLoading()
    fun onFeedback(answer: String, question: String?)
}
