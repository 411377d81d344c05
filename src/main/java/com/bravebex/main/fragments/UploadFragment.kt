/*
 * Builds an upload screen with a title, two tab buttons, a back button and three stacked video
 * menus, and fills the menus from local video search results delivered over the default EventBus.
 * onStart registers for events, puts the menus into loading state and posts a search request. The
 * result handler copies the video list, groups it by folder, and hands the data to the all-videos
 * menu and the folders menu. Picking a folder shows its videos in a third menu, and metadata
 * events update the stored entry and all three menus. init must run before any other method,
 * because every control field is lateinit and set there.
 */
package com.bravebex.main.fragments

import android.view.View
import android.widget.TextView
import com.bravebex.main.R
import com.bravebex.video.fragments.fileVideos.FilesPageMenuFragment
import com.bravebex.video.fragments.fileVideos.FoldersPageMenuFragment
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.FindLocalVideosRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import com.bravebex.video.services.events.LocalVideosFoundResultEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.ViewControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import java.io.File

class UploadFragment(
	sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager) {

	private val eventBus = EventBus.getDefault()
	private lateinit var titleView: ViewControl
	private lateinit var allVideosButton: ViewControl
	private lateinit var albumsButton: ViewControl
	private lateinit var filesMenu: FilesPageMenuFragment
	private lateinit var foldersMenu: FoldersPageMenuFragment
	private lateinit var albumFilesMenu: FilesPageMenuFragment
	private lateinit var backToAlbumsButton: ViewControl
	/**
	 * Read at click time by both file menus, so a callback set after init still applies; while
	 * null, file clicks do nothing.
	 */
	private var fileClickCallback:((LocalVideoFileData) -> Unit)? = null
	/**
	 * Rebuilt from scratch on each search result, keyed by each video's folder value.
	 */
	private var videosByFolder: HashMap<String, ArrayList<LocalVideoFileData>>? = null
	/**
	 * A private copy of the latest search result; entries in it are replaced as metadata arrives.
	 */
	private var videoFiles: ArrayList<LocalVideoFileData>? = null

	/**
	 * All sizes share the units of width; each menu starts at menuTopOffset and is menuHeight -
	 * menuTopOffset, i.e. 15, tall.
	 */
	private val titleHeight = 4F
	private val menuWidth = 22F
	private val menuHeight = 22F
	private val menuTopOffset = 7F
	private val buttonGap = 2F
	private val buttonSize = 8F
	private val buttonWidth = 3F
	private val buttonHeight = 1F

	override fun init() {
		super.init()
		//titleView
		titleView = ViewControl(resourcesManager)
		titleView.setPivot(0F, 0F)
		titleView.setFixedSize(width, titleHeight)
		titleView.setPosition(0F, 0F, 0f)
		titleView.setLayoutId(R.layout.tab_item)
		titleView.setInflateListener(object: ViewControl.OnViewInflateListener {
				override fun onViewInflated(view: View) {
					val titleView = view.findViewById(R.id.title) as? TextView

					titleView?.text = resourcesManager.getString(R.string.upload_scene_title)
				}
			}
		)
		titleView.setClickable(true)
		addControl(titleView)
		//allVideosButton
		allVideosButton = ViewControl(resourcesManager)
		allVideosButton.setFixedSize(buttonWidth, buttonHeight)
		// The two tabs sit in a span of buttonSize centred in width, at its quarter and
		// three-quarter points. With width 22 this is (22-8)/2 + 2 - 1.5 = 7.5 here and 7 + 6 -
		// 1.5 = 11.5 for albumsButton.
		allVideosButton.setPosition((width - buttonSize) / 2F + buttonSize / 4F - buttonWidth / 2F,
				titleHeight + buttonGap, -1F)
		allVideosButton.setAlpha(1F)
		allVideosButton.setLayoutId(R.layout.upload_files_button)
		allVideosButton.setInflateListener(object: ViewControl.OnViewInflateListener {
			override fun onViewInflated(view: View) {
				val buttonText = view.findViewById(R.id.title) as? TextView

				buttonText?.text = resourcesManager.getString(R.string.upload_all_videos_button)
			}
		}
		)
		allVideosButton.setClickable(true)
		allVideosButton.setOnClickListener(object : OnControlClick {
			override fun click(control: Control) {
				// Making this tab unclickable means a second click on the active tab does nothing
				// until the other tab is chosen.
				selectButton(allVideosButton)

				filesMenu.setVisible(true)
				foldersMenu.setVisible(false)
				albumFilesMenu.setVisible(false)
			}
		})
		addControl(allVideosButton)
		//backToAlbumsButton
		backToAlbumsButton = ViewControl(resourcesManager)
		backToAlbumsButton.setFixedSize(buttonWidth + 1.5F, buttonHeight)
		// It is 1.5 wider than a tab. With width 22 its x is (22-12)/2 - 1.5 = 3.5 and its y is 4
		// + 2 + 2.5 = 8.5, below the tab row.
		backToAlbumsButton.setPosition((width - 12F) / 2F - 1.5F,
				titleHeight + buttonGap + 2.5F, -1F)
		backToAlbumsButton.setAlpha(1F)
		backToAlbumsButton.setLayoutId(R.layout.upload_files_button)
		// Shown only by showAlbum, and hidden again by the back click or by selectButton.
		backToAlbumsButton.setVisible(false)
		backToAlbumsButton.setInflateListener(object: ViewControl.OnViewInflateListener {
				override fun onViewInflated(view: View) {
					val buttonText = view.findViewById(R.id.title) as? TextView

					buttonText?.text = resourcesManager.getString(R.string.upload_back_to_albums_button)
				}
			}
		)
		backToAlbumsButton.setOnClickListener(object : OnControlClick {
			override fun click(control: Control) {
				filesMenu.setVisible(false)
				foldersMenu.setVisible(true)
				albumFilesMenu.setVisible(false)
				backToAlbumsButton.setVisible(false)

				backToAlbumsButton.requestInflate()
			}
		})
		addControl(backToAlbumsButton)
		//albumsButton
		albumsButton = ViewControl(resourcesManager)
		albumsButton.setFixedSize(buttonWidth, buttonHeight)
		albumsButton.setPosition((width - buttonSize) / 2F + 3 * buttonSize / 4F - buttonWidth / 2F,
				titleHeight + buttonGap, -1F)
		albumsButton.setAlpha(1F)
		albumsButton.setLayoutId(R.layout.upload_files_button)
		albumsButton.setInflateListener(object: ViewControl.OnViewInflateListener {
				override fun onViewInflated(view: View) {
					val buttonText = view.findViewById(R.id.title) as? TextView

					buttonText?.text = resourcesManager.getString(R.string.upload_albums_button)
				}
			}
		)
		albumsButton.setOnClickListener(object : OnControlClick {
			override fun click(control: Control) {
				selectButton(albumsButton)

				filesMenu.setVisible(false)
				foldersMenu.setVisible(true)
				albumFilesMenu.setVisible(false)
			}
		})
		addControl(albumsButton)
		//filesMenu
		filesMenu = FilesPageMenuFragment(sceneManager, resourcesManager, soundManager)
		filesMenu.setSize(menuWidth, menuHeight - menuTopOffset)
		filesMenu.setX(1F)
		filesMenu.setY(menuTopOffset)
		filesMenu.setVisible(true)
		filesMenu.setItemClickCallback {
			fileClickCallback?.invoke(it)
		}
		addControl(filesMenu)
		//foldersMenu
		foldersMenu = FoldersPageMenuFragment(sceneManager, resourcesManager, soundManager)
		foldersMenu.setSize(menuWidth, menuHeight - menuTopOffset)
		foldersMenu.setX(1F)
		foldersMenu.setY(menuTopOffset)
		foldersMenu.setVisible(false)
		// The folders menu hands over the video list of the chosen folder, which replaces the
		// contents of the album menu.
		foldersMenu.setItemClickCallback {
			showAlbum(it)
		}
		addControl(foldersMenu)
		//albumFilesMenu
		albumFilesMenu = FilesPageMenuFragment(sceneManager, resourcesManager, soundManager)
		albumFilesMenu.setSize(menuWidth, menuHeight - menuTopOffset)
		albumFilesMenu.setX(1F)
		albumFilesMenu.setY(menuTopOffset)
		albumFilesMenu.setVisible(false)
		albumFilesMenu.setItemClickCallback {
			fileClickCallback?.invoke(it)
		}
		addControl(albumFilesMenu)
	}

	/**
	 * Sets every tab except the chosen one clickable and hides the back button. Each control is re-inflated
	 * after its state changes.
	 */
	fun selectButton(button: ViewControl) {

		allVideosButton.setClickable(allVideosButton != button)
		allVideosButton.requestInflate()
		albumsButton.setClickable(albumsButton != button)
		albumsButton.requestInflate()
		backToAlbumsButton.setVisible(false)
		backToAlbumsButton.requestInflate()
	}

	fun loadLocalVideos() {
		// The answer arrives as LocalVideosFoundResultEvent, and only while this object is
		// registered.
		eventBus.post(FindLocalVideosRequestEvent(0))
	}

	/**
	 * EventBus finds handlers by the onEvent name and the event type, so nothing in this code
	 * calls it directly.
	 */
	@Suppress("unused")
	fun onEvent(event: LocalVideosFoundResultEvent) {
		// ArrayList(...) copies the list, so the index replacements in the metadata handler leave
		// the event's own list untouched.
		videoFiles = ArrayList(event.videos)
		filesMenu.setVideos(videoFiles)
		filesMenu.onReset()
		videosByFolder = HashMap()

		// Example: videos a and b in folder X and c in folder Y give {X: [a, b], Y: [c]}. The
		// first video of a folder creates its list, and later ones are appended to the stored
		// list.
		videoFiles?.forEach { value ->
			val folderVideos = videosByFolder?.get(value.folder)

			if (folderVideos != null) {
				folderVideos.add(value)
			}
			else {
				val newFolder = ArrayList<LocalVideoFileData>()

				newFolder.add(value)

				val newFolderCopy = ArrayList(newFolder)

				videosByFolder?.set(value.folder, newFolderCopy)
			}
		}

		foldersMenu.setFolders(videosByFolder)
	}


	@Suppress("unused")
	fun onEvent(event: LocalVideoMetadataLoadedEvent) {
		val file = File(event.pathToMedia)
		// Metadata for a file no longer on disk is dropped.
		if (file.exists()) {
			// The match is on the first entry with an equal path. The index is null before any
			// search result and -1 when not found, and both cases skip the update.
			val index = videoFiles?.indexOfFirst { it -> it?.path == event.pathToMedia }

			if (index != null && index >= 0) {
				val data = videoFiles!![index]
				// A new object keeps the path and folder and carries the new metadata. The lists
				// in videosByFolder still hold the old object, so only the menus learn of the
				// change.
				videoFiles!![index] = LocalVideoFileData(data.path, data.folder, event.metadata)

				filesMenu.updateVideoMetadata(data.path, event.metadata)
				foldersMenu.updateVideoMetadata(data.folder, data.path, event.metadata)
				albumFilesMenu.updateVideoMetadata(data.path, event.metadata)
			}
		}
	}

	fun showAlbum(descriptor: ArrayList<LocalVideoFileData>) {

		foldersMenu.setVisible(false)
		filesMenu.setVisible(false)

		// Clearing first stops videos from a previously opened album from staying in the menu.
		albumFilesMenu.clearVideos()
		albumFilesMenu.setVideos(descriptor)
		albumFilesMenu.setVisible(true)

		backToAlbumsButton.setVisible(true)
		backToAlbumsButton.requestInflate()
	}

	fun onStart() {
		// Paired with onStop; registering twice without unregistering is not guarded against here.
		eventBus.register(this)

		filesMenu.startLoading()
		albumFilesMenu.startLoading()
		foldersMenu.startLoading()
		// asked once registered, so the answer is not lost
		loadLocalVideos()
	}

	fun onStop() {
		// After this call, late search results and metadata events no longer reach this object.
		eventBus.unregister(this)

		filesMenu.release()
		albumFilesMenu.release()
		foldersMenu.release()
	}

	fun setFileClickCallback(callback: (LocalVideoFileData) -> Unit) {
		// Replaces any earlier callback; a new callback is used by both file menus from the next
		// click on.
		this.fileClickCallback = callback
	}
}
