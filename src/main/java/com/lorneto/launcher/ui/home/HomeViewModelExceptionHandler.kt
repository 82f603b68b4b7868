/*
 * Coroutine exception handler for the home screen that logs only the failure's class name. It then
 * turns the throwable into a DownloadError message and writes it into the view model's state for
 * display.
 */
package com.lorneto.launcher.ui.home

import com.lorneto.launcher.data.download.DownloadError

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.update

class HomeViewModelExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: HomeViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        viewModel.logger.error("Operation failed: ${exception.javaClass.simpleName}")
        viewModel.mutableState.update {
            // A throwable that is not an Exception, such as an Error, is mapped as a blank
            // Exception.
            it.copy(message = DownloadError.fromException(exception as? Exception ?: Exception()).message)
        }
    }
}
