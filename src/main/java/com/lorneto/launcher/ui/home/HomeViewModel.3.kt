package com.lorneto.launcher.ui.home

import androidx.lifecycle.ViewModel
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.logging.LauncherLogger
import com.lorneto.launcher.core.validation.NicknameValidator
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.TextureVariantSelector
import com.lorneto.launcher.data.download.CacheDownloadPolicy
import com.lorneto.launcher.data.download.DownloadManager
import com.lorneto.launcher.data.download.FileCheckState
import com.lorneto.launcher.data.local.NicknameStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class HomeViewModel(
    private val nicknameStore: NicknameStore,
    private val downloadManager: DownloadManager,
    private val cacheManifestRepository: CacheManifestRepository,
    private val textureVariantSelector: TextureVariantSelector,
    private val logger: LauncherLogger
) : ViewModel() {
    private val mutableState = MutableStateFlow(HomeUiState())
    private val uiState = mutableState.asStateFlow()
    private val cacheRefreshMutex = Mutex()

    private suspend fun loadCache(baseUrl: String, originMayHaveChanged: Boolean = false) {
        // Пока кеш уже загружается, повторный вызов ничего не делает.
        if (!cacheRefreshMutex.tryLock()) return
        mutableState.update {
            it.copy(
                isLoadingCacheManifest = true
            )
        }
        try {
            val loadedManifest = cacheManifestRepository.load(baseUrl, originMayHaveChanged)
            val textureVariant = textureVariantSelector.detect()
            val plan = CachePlan.create(loadedManifest.manifest, textureVariant)
            // A non-null problem throws through error(), so the plan is neither saved nor
            // published and the failure branch below runs.
            GameFilesChecker.planProblem(plan)?.let { error(it) }
            cacheManifestRepository.savePlan(plan)
            mutableState.update {
                it.copy(
                    fileCheckState = FileCheckState.Idle,
                    isCheckingFiles = false,
                    cachePlan = plan, cacheSource = loadedManifest.source,
                    cacheStatusMessage = loadedManifest.warning,
                    isLoadingCacheManifest = false,
                    remoteCacheConfirmed = loadedManifest.warning == null
                )
            }
            // This runs while the mutex is still held, so another cache load cannot start until
            // the hash check and any automatic download start have finished.
            prepareHashCache(plan, baseUrl, force = originMayHaveChanged)
        } catch (error: Exception) {
            // Coroutine cancellation must propagate rather than be shown as a failed cache load.
            if (error is CancellationException) throw error
            // Only the exception class name is logged, not its message.
            logger.error("Cache manifest or texture detection failed: ${error.javaClass.simpleName}")
            mutableState.update {
                it.copy(
                    isCheckingFiles = false,
                    cachePlan = null,
                    cacheStatusMessage = "Не удалось подготовить список кеша или определить текстуры.",
                    isLoadingCacheManifest = false,
                    remoteCacheConfirmed = false
                )
            }
        } finally {
            cacheRefreshMutex.unlock()
        }
    }

    private suspend fun prepareHashCache(
        plan: CachePlan,
        baseUrl: String,
        allowAutomaticResume: Boolean = false,
        force: Boolean = false
    ) {
        downloadManager.awaitRestored()
        val baseline = downloadManager.checkHashCache(plan, force)
        // Пока шла проверка хэшей, состояние могло измениться, поэтому
        // перепроверяем его перед запуском загрузки.
        val currentDownloadState = downloadManager.state.value
        // Auto-start only if the state still holds this exact plan and the remote cache is still
        // confirmed.
        if (!uiState.value.remoteCacheConfirmed || uiState.value.cachePlan != plan ||
            !CacheDownloadPolicy.shouldStartAutomatically(
                baseline, currentDownloadState,
                allowAutomaticResume && downloadManager.completedCurrentPlan(plan, baseUrl)
            )
        ) return
        downloadManager.startHashCache(plan, baseUrl)
    }

    fun onNicknameChanged(nickname: String) {
        // Ограничиваем ввод заранее, чтобы UI и хранилище всегда работали с одним
        // и тем же значением, не превращая обычную правку в краш приложения.
        val limited = nickname.take(128)
        val stored = runCatching { nicknameStore.save(limited) }
        // A failed save only shows a notice; the edited nickname is still applied to the state
        // below.
        if (stored.exceptionOrNull() != null) {
            mutableState.update {
                it.copy(savedNicknameNotice = "Не удалось сохранить ник")
            }
        }
        mutableState.update {
            it.copy(
                nickname = limited,
                nicknameError = NicknameValidator.validate(limited)
            )
        }
    }

}
