package expo.modules.clipgrants

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClipGrantsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ClipGrants")

    // Assigned only inside RegisterActivityContracts; as a lateinit, reading it before
    // registration throws.
    lateinit var launcher: AppContextActivityResultLauncher<PickInput, List<String>>

    RegisterActivityContracts {
      launcher = registerForActivityResult(PickVideosContract())
    }

    // Picks videos and describes each picked URI off the main thread.
    AsyncFunction("pickVideos") Coroutine { ->
      val uris = launcher.launch(PickInput())
      val resolver = context.contentResolver
      // A null launcher result resolves to null in JS, not to an empty list.
      if (uris == null) {
        return@Coroutine null
      }
      withContext(Dispatchers.IO) { uris.map { resolver.describePicked(it) } }
    }

    // Releases the persisted grant for one URI.
    Function("releaseGrant") { contentOrFileUri: String ->
      context.contentResolver.release(contentOrFileUri)
    }

    // Number of persisted URI permissions held by the app.
    Function("grantCount") { context.contentResolver.persistedUriPermissions.size }

    // Distinct URIs cross the bridge, not duplicate persisted-grant rows.
    AsyncFunction("persistedUris") Coroutine { ->
      val resolver = context.contentResolver
      withContext(Dispatchers.IO) {
        resolver.persistedUriPermissions.map { it.uri.toString() }.distinct()
      }
    }

    // Releases the persisted grants for all given URIs.
    AsyncFunction("releaseGrants") Coroutine { uris: List<String> ->
      val resolver = context.contentResolver
      withContext(Dispatchers.IO) {
        // The first exception ends the loop, so the remaining URIs are not released.
        uris.forEach { resolver.release(it) }
      }
    }
  }

  /**
   * Read anew on each call; throws AppContextLost once the React context is gone.
   */
  private val context
    get() = appContext.reactContext ?: throw Exceptions.AppContextLost()
}
