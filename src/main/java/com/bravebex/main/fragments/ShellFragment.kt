/*
 * Shows the main launcher menu: a paged grid of 3 columns by 3 rows of tiles, each opening another
 * scene, with arrow buttons and page dots for paging. The tile list comes from the sticky
 * MainModuleConfigurationEvent. onEvent stores it and raises needsRebuild, and onUpdate then
 * rebuilds menuItems, filtered by runtime permissions and sorted by each item's order, and
 * refreshes the arrows and dots. The page menu gets its tiles through the adapter from
 * createAdapter, which binds menuItems entries to ShellItemHolder tiles and slides them in and out
 * with delays staggered by row and column. init must run first, since it creates the menu, buttons
 * and adapter the other methods use, and it registers for the events that dismiss unregisters.
 */
package com.bravebex.main.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.bravebex.gallery.scenes.GalleryScene
import com.bravebex.main.R
import com.bravebex.main.environment.MainModuleConfigurationEvent
import com.bravebex.market.scenes.MarketScene
import com.bravebex.video.scenes.VideoListScene
import com.bravebex.vrapps.events.OpenMarketEvent
import com.bravebex.vrapps.scenes.VrappsScene
import com.bravebex.vree.scenes.VreeScene
import de.greenrobot.event.EventBus
import `in`.bravebex.browser.scenes.BrowserScene
import `in`.bravebex.camera.scenes.CameraScene
import `in`.bravebex.common.components.Sprite
import `in`.bravebex.common.controls.Control
import `in`.bravebex.common.controls.Entity
import `in`.bravebex.common.controls.FrameLayout
import `in`.bravebex.common.controls.OnControlClick
import `in`.bravebex.common.controls.OnControlFocus
import `in`.bravebex.common.controls.SpriteControl
import `in`.bravebex.common.controls.TextboxControl
import `in`.bravebex.common.controls.menus.AbstractPageMenuControl
import `in`.bravebex.common.controls20.ButtonControl
import `in`.bravebex.common.framework.ResourcesManager
import `in`.bravebex.common.framework.Scene
import `in`.bravebex.common.framework.SceneManager
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.framework.animation.Animation
import `in`.bravebex.coub.scenes.CoubScene
import `in`.bravebex.youtube.RemoteVideoSourceConfiguration
import `in`.bravebex.youtube.scenes.ChannelScene
import `in`.bravebex.youtube.scenes.RemoteVideoSearchScene

class ShellFragment : FrameLayout {

    /**
     * One tile entry. compareTo subtracts the orders, so sort() puts the lower order first: orders
     * 8 and 1 compare as 7, and the order-1 item comes first. Items with equal order keep their
     * relative list order, because the list sort is stable.
     */
    private class MenuItem(val title: String, val menuId: Int, val icon: Sprite?, private val order: Int) : Comparable<MenuItem> {
        override fun compareTo(other: MenuItem): Int {
            return order - other.order
        }
    }
    /**
     * Values shared by every instance: the slide offsets used by the item animations, the
     * animation durations and delays, the click guard interval compared against
     * System.currentTimeMillis, and the distinct menu ids that openItem matches on.
     */
    companion object {
        private var slideInOffset = 3.0f
        private var slideOutOffset = -3.0f

        private var hideDuration = 200L
        private var showDuration = 200L
        private var showDelay = 250L
        private var rowDelay = 50L
        private var columnDelay = 25L
        private var clickDelay = 500L
        private var youtubeMenuId = 0
        private var youtube3dMenuId = 1
        private var videoMenuId = 2
        private var video360MenuId = 3
        private var video360ImagesMenuId = 4
        private var appsMenuId = 5
        private var galleryMenuId = 6
        private var cameraMenuId = 7
        private var browserMenuId = 8
        private var marketMenuId = 9
        private var coubMenuId = 10
        private var youku360MenuId = 11
        private var youkuMenuId = 12
        private var youku3dMenuId = 13
    }

    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    private lateinit var menu: AbstractPageMenuControl<ShellItemHolder>
    private var adapter: AbstractPageMenuControl.AbstractPageMenuAdapter<ShellItemHolder>? = null
    private val eventBus = EventBus.getDefault()
    /**
     * Time of the last accepted arrow click. Both arrows share it, so the guard spans them both; 0
     * means no click yet, which lets the first click through.
     */
    private var lastClickTime: Long = 0L
    /**
     * The last configuration received. It stays null until then, which leaves the menu empty and
     * gives the browser a null search url.
     */
    private var configEvent: MainModuleConfigurationEvent? = null
    /**
     * Tiles in display order. The adapter reads this list by index, so after it changes
     * updateNavButtons and updateDots are run to keep the arrows and dots in step with the new
     * count.
     */
    private val menuItems = ArrayList<MenuItem>()
    private var dotSpacing = 1.0f
    private val dotControls = ArrayList<SpriteControl>()
    private var dotSize = 0.5f
    private var dotY = 1.0f
    /**
     * Set by onEvent and consumed by onUpdate, so the rebuild runs inside the update loop rather
     * than wherever the event was delivered.
     */
    private var needsRebuild = false

    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) : super(sceneManager, resourcesManager, soundManager)

    override fun init() {
        super.init()

        // The list is built before the adapter is attached, so the menu sees the right item count;
        // with no configuration yet it is empty.
        rebuildMenuItems()

        val width = width
        val height = height

        val vCenter = height / 2.0f

        this.adapter = createAdapter()
        menu = AbstractPageMenuControl(resourcesManager)

        // The menu starts at y = 2, which leaves the band below that free for the page dots placed
        // at dotY.
        menu.setSize(width, height - 2.0f)
        menu.y = 2.0f
        menu.gap = 0.5f
        menu.adapter = adapter
        menu.setCellSize(3.5f, 4.5f)
        addControl(menu)

        prevButton = ButtonControl()
        prevButton.setNormalSprite(resourcesManager.findSprite("arrow_left_normal"))
        prevButton.setFocusedSprite(resourcesManager.findSprite("arrow_left_pressed"))
        prevButton.setPivot(0.5f, 0.5f)
        prevButton.setSize(2.5f, 2.5f)
        // Each arrow sits 2 units in from its side, vertically centred and slightly off the menu
        // plane. It starts fully transparent, and updateNavButtons decides whether it fades in.
        prevButton.setPosition(2.0f, vCenter, - 1.0f)
        prevButton.alpha = 0.0f

        prevButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // ignore clicks that come sooner than clickDelay after the previous one
                if (lastClickTime != 0L && lastClickTime + clickDelay >= System.currentTimeMillis()) {
                    return
                }
                val startIndex = menu.firstItemIndex
                if (startIndex > 0) {
                    // The page moves back by one page, clamped at 0. For example, if itemsPerPage
                    // were 9, a start of 9 goes to 0 and a start of 4 also goes to 0.
                    menu.setFirstItemIndex(Math.max(0, startIndex - menu.itemsPerPage))
                    updateNavButtons()
                    updateDots()
                }
                // This is updated even when no page change happened, so every click that passes
                // the guard restarts the guard window.
                lastClickTime = System.currentTimeMillis()
            }
        })

        addControl(prevButton)

        nextButton = ButtonControl()
        nextButton.setNormalSprite(resourcesManager.findSprite("arrow_right_normal"))
        nextButton.setFocusedSprite(resourcesManager.findSprite("arrow_right_pressed"))
        nextButton.alpha = 0.0f
        nextButton.setSize(2.5f, 2.5f)
        nextButton.setPivot(0.5f, 0.5f)
        nextButton.setPosition(width - 2.0f, vCenter, - 1.0f)
        nextButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control) {
                // Same guard as the previous arrow. With the last click at 1000 and clickDelay
                // 500, a click at 1400 or 1500 is ignored, and one at 1501 is accepted.
                if (lastClickTime != 0L && lastClickTime + clickDelay >= System.currentTimeMillis()) {
                    return
                }
                val startIndex = menu.firstItemIndex
                // The page only advances if items exist past the current page. For example, with
                // itemsPerPage 9 and 10 items, a start of 0 moves to 9, while a start of 9 stays,
                // since 18 is not below 10.
                if (startIndex + menu.itemsPerPage < adapter!!.itemCount) {
                    menu.setFirstItemIndex(startIndex + menu.itemsPerPage)
                    updateNavButtons()
                    updateDots()
                }
                lastClickTime = System.currentTimeMillis()
            }
        })

        addControl(nextButton)

        updateNavButtons()
        updateDots()
        // needsRebuild is cleared before the sticky registration below. EventBus delivers a stored
        // sticky event during registerSticky, and that delivery raises the flag again, so the next
        // onUpdate rebuilds from it; reversing the order would drop that event.
        needsRebuild = false

        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this)
        }
    }

    /**
     * Keeps one dot per menu page, centred horizontally at dotY, with the current page showing the
     * active sprite.
     */
    private fun updateDots() {
        val pages = menu.pageCount
        val currentPage = menu.currentPage

        // Dots are recreated only when the page count changes; otherwise the existing controls are
        // just moved and given new sprites. A page count of 0 removes all dots.
        if (pages != dotControls.size) {
            for (control in dotControls) {
                removeControl(control)
            }

            dotControls.clear()

            for (i in 0 until pages) {
                val dot = SpriteControl()
                dot.setSize(dotSize, dotSize)
                dot.setPivot(0.5f, 0.5f)

                addControl(dot)

                dotControls.add(dot)
            }
        }

        val spriteActive = resourcesManager.findSprite("dot_active")
        val spriteInactive = resourcesManager.findSprite("dot_inactive")

        // The row of dots is centred on the width. For example, with width 12, 3 pages and spacing
        // 1, the first dot is at (12 - 2) / 2 = 5, and the dots sit at 5, 6 and 7 around the
        // centre 6.
        var dotX = (width - Math.max(0, pages - 1) * dotSpacing) / 2.0f
        for (i in 0 until pages) {
            val control = dotControls[i]
            control.setPosition(dotX, dotY, 0.0f)
            val spriteName = control.spriteName

            // The sprite is set only when the control has none or its spriteName differs from the
            // wanted one, so unchanged dots are left alone.
            if (TextUtils.isEmpty(spriteName) || spriteName != if (i == currentPage) "dot_active" else "dot_inactive") {
                control.setSprite(if (i == currentPage) spriteActive else spriteInactive)
            }
            dotX += dotSpacing
        }
    }

    /**
     * The previous arrow shows when the menu is past the first item. The next arrow hides once the
     * current page reaches the end: with itemsPerPage 9 and 10 items, it shows at start 0 and
     * hides at start 9.
     */
    private fun updateNavButtons() {
        prevButton.setTargetAlpha(if (menu.firstItemIndex > 0) 1.0f else 0.0f)
        nextButton.setTargetAlpha(if (menu.firstItemIndex + menu.itemsPerPage >= adapter!!.itemCount) 0.0f else 1.0f)
    }

    /**
     * The page menu drives these callbacks. createItem builds empty tiles, bindItem fills them
     * from menuItems, the layout methods animate them on and off, and destroyItem clears them.
     */
    private fun createAdapter(): AbstractPageMenuControl.AbstractPageMenuAdapter<ShellItemHolder> {
        return object : AbstractPageMenuControl.AbstractPageMenuAdapter<ShellItemHolder> {
            override fun createItem(itemWidth: Float, itemHeight: Float): ShellItemHolder {
                val holder = ShellItemHolder(resourcesManager)
                holder.setDisableWhenTransparent(true)
                holder.setSize(itemWidth, itemHeight)
                // A focused tile grows by 5% around its centre pivot and returns to normal size
                // when focus leaves.
                holder.setOnFocusListener(object : OnControlFocus {
                    override fun onFocusGained(control: Control) {
                        control.setScale(1.05f)
                    }

                    override fun onFocusLost(control: Control) {
                        control.setScale(1.0f)
                    }
                })
                holder.setPivot(0.5f, 0.5f)
                return holder
            }

            /**
             * The click listener captures this index, and openItem looks the index up in menuItems
             * when the tile is clicked.
             */
            override fun bindItem(control: ShellItemHolder, index: Int, slot: Int) {
                val item = menuItems[index]

                control.setIcon(item.icon)
                control.setTitle(item.title)
                control.isVisible = true
                control.setOnClickListener(object : OnControlClick {
                    override fun click(control: Control) {
                        openItem(index)
                    }
                })
            }

            /**
             * Clears the icon and title and hides the holder. layoutItemOut calls this when its
             * animation finishes, or at once when no animation starts.
             */
            override fun destroyItem(holder: ShellItemHolder) {
                holder.setIcon(null)
                holder.setTitle(null)
                holder.isVisible = false
            }

            override fun getColumnCount(): Int {
                return 3
            }

            override fun getRowCount(): Int {
                return 3
            }

            /**
             * Each tile starts transparent at itemX + slideInOffset and slides to itemX while
             * fading in. Its delay grows by row and column: index 4 with 3 columns is row 1,
             * column 1, giving 250 + 50 + 25 = 325.
             */
            override fun layoutItemIn(control: ShellItemHolder, index: Int, itemX: Float, itemY: Float) {
                val columnCount = columnCount
                val row = index / columnCount
                val column = index % columnCount

                val startX = itemX + slideInOffset

                control.setAlpha(0.0f)
                control.setPosition(startX, itemY, 0.0f)

                val animation = object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return showDuration
                    }

                    override fun getDelay(): Long {
                        return showDelay + row * rowDelay + column * columnDelay
                    }

                    override fun onStart(target: Entity) {
                        target.setX(startX)
                    }

                    override fun onUpdate(target: Entity, phase: Float) {
                        target.setAlpha(Utilities.interpolateFloat(phase, 0.0f, 1.0f, 0.0f, 1.0f))
                        target.setX(Utilities.interpolateFloat(phase, 0.0f, 1.0f, startX, itemX))
                    }

                    override fun onFinish(target: Entity) {

                    }

                    override fun onCancel(target: Entity) {

                    }

                }

                val latestAnimation = parent.startAnimation(animation, control, "appitem_" + index + "_" + control.hashCode(), null)

                // When startAnimation returns null, the tile is put straight into its final shown
                // state, so it does not stay invisible.
                if (latestAnimation == null) {
                    control.setAlpha(1.0f)
                    control.setX(itemX)
                }
            }

            /**
             * Each tile slides from itemX to itemX + slideOutOffset while fading out, with no
             * showDelay. Index 4 is delayed 50 + 25 = 75, so tiles leave before the replacement
             * tiles, which wait at least 250, start.
             */
            override fun layoutItemOut(control: ShellItemHolder, index: Int, itemX: Float, itemY: Float) {
                val columnCount = columnCount
                val row = index / columnCount
                val column = index % columnCount

                val endX = itemX + slideOutOffset

                val animation = object : Animation {
                    override fun getRepeatCount(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return hideDuration
                    }

                    override fun getDelay(): Long {
                        return row * rowDelay + column * columnDelay
                    }

                    override fun onStart(target: Entity) {
                        target.setX(itemX)
                        target.setAlpha(1.0f)
                    }

                    override fun onUpdate(target: Entity, phase: Float) {
                        target.setAlpha(Utilities.interpolateFloat(phase, 0.0f, 1.0f, 1.0f, 0.0f))
                        target.setX(Utilities.interpolateFloat(phase, 0.0f, 1.0f, itemX, endX))
                    }

                    // The tile is cleared only after it has faded out. onCancel does nothing, so a
                    // cancelled exit leaves the tile as it was.
                    override fun onFinish(target: Entity) {
                        destroyItem(target as ShellItemHolder)
                    }

                    override fun onCancel(target: Entity) {

                    }

                }

                val latestAnimation  = parent.startAnimation(animation, control, "appitem_" + index + "_" + control.hashCode(), null)

                // With no animation started, the tile goes directly to its hidden end state and is
                // cleared.
                if (latestAnimation == null) {
                    control.setAlpha(0.0f)
                    control.setX(endX)
                    destroyItem(control)
                }
            }

            override fun getItemCount(): Int {
                return menuItems.size
            }

            override fun recycleItem(control: ShellItemHolder) {
            }
        }
    }

    /**
     * Rebuilds menuItems from configEvent.tileIds. Each matching id adds one tile, so a repeated
     * id adds a repeated tile.
     */
    private fun rebuildMenuItems() {
        menuItems.clear()

        val context = resourcesManager.getContext()

        // With no configuration received yet, the list is empty and so is the menu. Tile ids that
        // match no branch are skipped.
        val list = configEvent?.tileIds ?: emptyList()

        for (i in list) {
            if (i == MainModuleConfigurationEvent.tileLocalVideo) {
                // The local video, gallery and 360 images tiles are added only when
                // READ_EXTERNAL_STORAGE is granted; otherwise they are left out of the menu.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_video), videoMenuId, resourcesManager.findSprite("menu_video"), 1))
                }
            } else if (i == MainModuleConfigurationEvent.tileGallery) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_gallery), galleryMenuId, resourcesManager.findSprite("menu_gallery"), 2))
                }
            } else if (i == MainModuleConfigurationEvent.tile360Images) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_360_images), video360ImagesMenuId, resourcesManager.findSprite("menu_360_images"), 12))
                }
            } else if (i == MainModuleConfigurationEvent.tileMarket) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_market), marketMenuId, resourcesManager.findSprite("menu_market"), 4))
            } else if (i == MainModuleConfigurationEvent.tile360Video) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_360_video), video360MenuId, resourcesManager.findSprite("menu_360_video"), 5))
            } else if (i == MainModuleConfigurationEvent.tileApps) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_apps), appsMenuId, resourcesManager.findSprite("menu_apps"), 6))
            } else if (i == MainModuleConfigurationEvent.tileBrowser) {
                // The browser tile is added only when RECORD_AUDIO is granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_browser), browserMenuId, resourcesManager.findSprite("menu_browser"), 7))
                }
            } else if (i == MainModuleConfigurationEvent.tileYoutube) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_youtube), youtubeMenuId, resourcesManager.findSprite("menu_youtube"), 8))
            } else if (i == MainModuleConfigurationEvent.tileYoutube3d) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_youtube_3d), youtube3dMenuId, resourcesManager.findSprite("menu_youtube_3d"), 9))
            } else if (i == MainModuleConfigurationEvent.tileCamera) {
                // The camera tile is added only when CAMERA is granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_camera), cameraMenuId, resourcesManager.findSprite("menu_camera"), 10))
                }
            } else if (i == MainModuleConfigurationEvent.tileCoub) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_coub), coubMenuId, resourcesManager.findSprite("menu_coub"), 11))
            } else if (i == MainModuleConfigurationEvent.tileYouku360) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_youku_360_video), youku360MenuId, resourcesManager.findSprite("menu_youku_360"), 3))
            } else if (i == MainModuleConfigurationEvent.tileYouku) {
                menuItems.add(MenuItem(resourcesManager.getString(R.string.menu_youku_plain_video), youkuMenuId, resourcesManager.findSprite("menu_youku"), 13))
            } else if (i == MainModuleConfigurationEvent.tileYouku3d) {
                menuItems.add(MenuItem(context.getString(R.string.menu_youku_3d_video), youku3dMenuId, resourcesManager.findSprite("menu_youku_3d"), 12))
            }
        }

        // Sorting by MenuItem.order makes display order independent of the order of tileIds.
        menuItems.sort()
    }

    /**
     * Applies a pending configuration once per flag raise, then refreshes the arrows and dots for
     * the new item count before the base update runs.
     */
    override fun onUpdate(delta: Long) {
        if (needsRebuild) {
            needsRebuild = false
            rebuildMenuItems()
            updateNavButtons()
            updateDots()
        }
        super.onUpdate(delta)
    }

    /**
     * Plays the click sound, then opens the scene that matches the tile's menuId. An id that
     * matches no branch opens nothing.
     */
    private fun openItem(index: Int) {
        soundManager.playSound(1)

        val menuId = menuItems[index].menuId

        if (menuId == browserMenuId) {
            val scene = BrowserScene(sceneManager, resourcesManager, soundManager)
            // The search url comes from the last configuration, and is null when none has been
            // received.
            scene.setSearchUrl(configEvent?.searchUrl)
            sceneManager.showSceneDefault(scene)
        } else if (menuId == appsMenuId) {
            // Only the apps scene is shown through showScene, with its class's canonical name as
            // the tag; the other tiles use showSceneDefault.
            sceneManager.showScene(VrappsScene(sceneManager, resourcesManager, soundManager), VrappsScene::class.java.canonicalName)
        } else if (menuId == marketMenuId) {
            sceneManager.showSceneDefault(MarketScene(sceneManager, resourcesManager, soundManager))
        } else if (menuId == video360ImagesMenuId) {
            sceneManager.showSceneDefault(VreeScene(sceneManager, resourcesManager, soundManager))
        } else if (menuId == galleryMenuId) {
            sceneManager.showSceneDefault(GalleryScene(sceneManager, resourcesManager, soundManager))
        } else if (menuId == videoMenuId) {
            sceneManager.showSceneDefault(
                    VideoListScene(
                            sceneManager,
                            resourcesManager,
                            soundManager
                    )
            )
        } else if (menuId == cameraMenuId) {
            sceneManager.showSceneDefault(CameraScene(sceneManager, resourcesManager, soundManager))
        } else if (menuId == video360MenuId) {
            // The channel scenes each get a fixed uid, and most also get a source configuration;
            // the two search scenes get only a configuration.
            val scene = ChannelScene(sceneManager, resourcesManager, soundManager)
            scene.setSourceConfiguration(RemoteVideoSourceConfiguration(2, 0))
            scene.setUid("UCzuqhhs6NWbgTzMuM09WKDQ")
            sceneManager.showSceneDefault(scene)
        } else if (menuId == youtubeMenuId) {
            val scene = RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager)
            scene.setSourceConfiguration(RemoteVideoSourceConfiguration(0, 0))
            sceneManager.showSceneDefault(scene)
        } else if (menuId == youtube3dMenuId) {
            val scene = ChannelScene(sceneManager, resourcesManager, soundManager)
            scene.setUid("UCc_LTs0vXe7t6HvwGDgAcaQ")
            sceneManager.showSceneDefault(scene)
        } else if (menuId == coubMenuId) {
            val scene = CoubScene(sceneManager, resourcesManager, soundManager)
            sceneManager.showSceneDefault(scene)
        } else if (menuId == youku360MenuId) {
            val scene = ChannelScene(sceneManager, resourcesManager, soundManager)
            scene.setSourceConfiguration(RemoteVideoSourceConfiguration(2, 1))
            scene.setUid("UNDIzNzI5NTk0OA==")
            sceneManager.showSceneDefault(scene)
        } else if (menuId == youkuMenuId) {
            val scene = RemoteVideoSearchScene(sceneManager, resourcesManager, soundManager)
            scene.setSourceConfiguration(RemoteVideoSourceConfiguration(0, 1))
            sceneManager.showSceneDefault(scene)
        } else if (menuId == youku3dMenuId) {
            val scene = ChannelScene(sceneManager, resourcesManager, soundManager)
            scene.setSourceConfiguration(RemoteVideoSourceConfiguration(1, 1))
            scene.setUid("UNDIzNzI5NTk0OA==")
            sceneManager.showSceneDefault(scene)
        }
    }

    /**
     * Showing sets a target alpha of 1, so the fragment fades in; hiding sets alpha to 0 at once.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        if (visible) {
            setTargetAlpha(1.0f)
        } else {
            alpha = 0.0f
        }
    }

    /**
     * Unregistering before the base dismiss stops further configuration and market events from
     * reaching a dismissed fragment.
     */
    override fun dismiss() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
        super.dismiss()
    }

    /**
     * One menu tile: a square icon the width of the tile, with a one-line centred title under it.
     */
    internal class ShellItemHolder(resourcesManager: ResourcesManager) : FrameLayout(resourcesManager) {

        private lateinit var spriteControl: SpriteControl
        private lateinit var textControl: TextboxControl

        override fun init() {
            super.init()

            spriteControl = SpriteControl()
            spriteControl.setSize(width, width)
            addControl(spriteControl)

            textControl = TextboxControl()
            textControl.setPadding(0.0f)
            textControl.setCentered()
            textControl.setSize(width, 0.5f)
            // The title is placed at the icon's bottom edge, so it follows the square icon's size.
            textControl.y = spriteControl.bottom
            addControl(textControl)

        }

        fun setIcon(sprite: Sprite?) {
            spriteControl.setSprite(sprite)
        }

        fun setTitle(title: String?) {
            textControl.setText(title)
        }

        /**
         * Returning the holder itself makes the whole tile the focus target, so the focus listener
         * set in createItem scales the entire tile.
         */
        override fun getFocus(): Control {
            return this
        }
    }

    /**
     * Only the event is stored and the flag is raised here; the rebuild happens on the next
     * onUpdate.
     */
    fun onEvent(event: MainModuleConfigurationEvent) {
        this.configEvent = event
        needsRebuild = true
    }

    /**
     * Another scene asks for the market (the VR apps list does): it opens on the asked tab above that
     * scene, whose tag is the event's source.
     */
    fun onEvent(event: OpenMarketEvent) {
        val market = MarketScene(sceneManager, resourcesManager, soundManager)
        market.setTab(event.tab)
        sceneManager.enqueueShow(market, null, event.source, 0)
    }
}
