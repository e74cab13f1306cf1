/*
 * Hosts the whole Compose UI in one activity. It requests runtime permissions, starts network
 * discovery and the background P2P service, then draws a navigation graph of registration, main,
 * profile, peer card, chat and group chat screens. An update dialog, a call overlay and a PIN lock
 * overlay are stacked on top of that graph. Nearly all state lives in ChatViewModel flows that the
 * UI collects, so screens redraw when the view model changes. Picker and camera helpers store a
 * callback, raise an external-action flag and launch a system activity; onActivityResult later
 * delivers the URIs, lowers the flag and clears the callback. Notification intents arriving in
 * onCreate or onNewIntent set pending peer or group ids, which a navigation effect consumes once.
 */
package com.p2p.komunikacep2p

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.p2p.komunikacep2p.nsd.NsdHelper
import com.p2p.komunikacep2p.service.P2PBackgroundService
import com.p2p.komunikacep2p.ui.chat.CallScreen
import com.p2p.komunikacep2p.ui.chat.ChatScreen
import com.p2p.komunikacep2p.ui.chat.ChatViewModel
import com.p2p.komunikacep2p.ui.chat.GroupChatScreen
import com.p2p.komunikacep2p.ui.profile.AvatarPickerScreen
import com.p2p.komunikacep2p.ui.registration.RegistrationScreen
import com.p2p.komunikacep2p.ui.theme.KomunikaceP2PTheme

/**
 * Single activity in which every screen is a Compose destination. It also exposes the picker and
 * camera helpers that screens call, and it owns the callbacks those helpers wait on.
 */
class MainActivity : FragmentActivity() {

    /**
     * Obtained through the viewModels delegate, so one instance survives configuration changes and
     * is shared by every screen, overlay and picker result in this activity.
     */
    internal val chatViewModel: ChatViewModel by viewModels()
    /**
     * Assigned in onCreate before setContent, because the main screen destination reads it;
     * onDestroy stops it.
     */
    internal lateinit var nsdHelper: NsdHelper
    
    // Pending targets from Push Notification
    private val intentFlow = kotlinx.coroutines.flow.MutableStateFlow<Intent?>(null)
    /**
     * Backed by Compose state, so writing it from onNewIntent recomposes setContent and restarts
     * the navigation effect that is keyed on it; that effect sets it back to null after
     * navigating.
     */
    var pendingTargetPeerId by mutableStateOf<String?>(null)
    /**
     * Works like the peer target but opens a group chat; when both targets are set, the peer
     * target is handled first.
     */
    var pendingTargetGroupId by mutableStateOf<String?>(null)

    /**
     * Copies target ids from the notification extras into the pending fields. Null or blank extras
     * are skipped rather than written, so an intent without extras, such as a plain launcher
     * start, never clears a target that is still waiting to be handled.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        val pId = intent?.getStringExtra("target_peer_id")
        val gId = intent?.getStringExtra("target_group_id")
        if (!pId.isNullOrBlank()) {
            pendingTargetPeerId = pId
        }
        if (!gId.isNullOrBlank()) {
            pendingTargetGroupId = gId
        }
    }
    
    // Photo picker callbacks
    var pendingAvatarCallback: ((Uri?) -> Unit)? = null
    /**
     * Set by openCameraForVideo and consumed by the capture branch of onActivityResult, which
     * resets it to null after a single invoke.
     */
    var pendingFileCallback: ((Uri?) -> Unit)? = null
    /**
     * Shared by both multi-file pickers, so opening one replaces any callback left by the other.
     * The file branch of onActivityResult invokes it once with the collected list.
     */
    var pendingMultipleFilesCallback: ((List<Uri>) -> Unit)? = null
    /**
     * Output file handed to the camera app. onActivityResult falls back to it when the result
     * intent carries no URI, then clears it.
     */
    private var capturedVideoFile: java.io.File? = null
    
    companion object {
        /**
         * These request codes tell onActivityResult which launcher returned; they only need to
         * differ from each other.
         */
        private const val PICK_AVATAR_REQUEST_CODE = 12345
        private const val PICK_FILE_REQUEST_CODE = 12346
        private const val PICK_VIDEO_REQUEST_CODE = 12347
        private const val CAPTURE_VIDEO_REQUEST_CODE = 12348
    }
    
    /**
     * Opens a chooser over image content for a profile picture. The external-action flag is raised
     * first so the lock overlay stays hidden while the gallery is in front, and onActivityResult
     * lowers it again. If no activity can handle the chooser, a toast is shown and the stored
     * callback is never invoked.
     */
    fun openGalleryForAvatar(callback: (Uri?) -> Unit) {
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        pendingAvatarCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        try {
            // Wrapping the intent in createChooser always shows the app picker instead of reusing
            // a remembered default.
            startActivityForResult(Intent.createChooser(intent, "Vybrat profilovou fotku"), PICK_AVATAR_REQUEST_CODE)
        } catch (e: Exception) {
            Toast.makeText(this, "Nelze otevřít galerii", Toast.LENGTH_SHORT).show()
        }
    }
    
    /** Picks one video from the gallery for the custom prank video. */
    fun openGalleryForVideo(callback: (Uri?) -> Unit) {
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        pendingMultipleFilesCallback = { callback(it.firstOrNull()) }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "video/*"
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "Vybrat video"), PICK_VIDEO_REQUEST_CODE)
        } catch (e: Exception) {
            Toast.makeText(this, "Nelze otevřít galerii", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Records a video with the system camera into a file owned by this app and reports its URI
     * through pendingFileCallback instead of the multi-file callback.
     */
    fun openCameraForVideo(callback: (Uri?) -> Unit) {
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        pendingFileCallback = callback
        val intent = Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)
        try {
            // externalCacheDir is null when external storage is unavailable, so filesDir
            // is used instead. The millisecond timestamp keeps successive recordings from sharing
            // a file name.
            val videoFile = java.io.File(externalCacheDir ?: filesDir, "video_record_${System.currentTimeMillis()}.mp4")
            capturedVideoFile = videoFile
            // A FileProvider content URI is used because the camera runs in another app. The
            // authority must match the provider declared for this package, here the package name
            // followed by ".fileprovider".
            val videoUri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                videoFile
            )
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, videoUri)
            // These grants let the camera app write into the URI passed as EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, CAPTURE_VIDEO_REQUEST_CODE)
        } catch (e: Exception) {
            chatViewModel.setExternalActionInProgress(false)
            Toast.makeText(this, "Nelze spustit kameru: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun openGalleryForPhotosAndVideos(callback: (List<Uri>) -> Unit) {
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        pendingMultipleFilesCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "Vybrat fotky a videa"), PICK_FILE_REQUEST_CODE)
        } catch (e: Exception) {
            // Fallback
            val fallbackIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                // CATEGORY_OPENABLE limits the results to URIs that can be opened as streams.
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            }
            startActivityForResult(Intent.createChooser(fallbackIntent, "Vybrat fotky a videa"), PICK_FILE_REQUEST_CODE)
        }
    }

    /**
     * Picks any number of files of any type. The order of attempts is the reverse of the media
     * picker: OPEN_DOCUMENT first, GET_CONTENT as the fallback. Both report to onActivityResult
     * under the file request code.
     */
    fun openGalleryForDocuments(callback: (List<Uri>) -> Unit) {
        chatViewModel.setExternalActionInProgress(true)
        chatViewModel.unlockApp()
        pendingMultipleFilesCallback = callback
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        try {
            startActivityForResult(Intent.createChooser(intent, "Vybrat dokumenty"), PICK_FILE_REQUEST_CODE)
        } catch (e: Exception) {
            val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            startActivityForResult(Intent.createChooser(fallbackIntent, "Vybrat dokumenty"), PICK_FILE_REQUEST_CODE)
        }
    }

    /**
     * Single result handler for every launcher above. The external-action flag is lowered for
     * every result, cancelled ones included, so the lock overlay can apply again. Callbacks run
     * only on RESULT_OK and are set to null after one use, so a later result cannot reach an
     * earlier caller.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        chatViewModel.setExternalActionInProgress(false)
        chatViewModel.unlockApp()
        if (resultCode == RESULT_OK) {
            // A single selection arrives in data and a multiple selection in clipData; both are
            // read up front because the branches below choose between them.
            val uri = data?.data
            val clipData = data?.clipData
            when (requestCode) {
                PICK_AVATAR_REQUEST_CODE -> {
                    pendingAvatarCallback?.invoke(uri)
                    pendingAvatarCallback = null
                }
                PICK_FILE_REQUEST_CODE, PICK_VIDEO_REQUEST_CODE -> {
                    val uris = mutableListOf<Uri>()
                    // clipData takes precedence over data when both are present. Example: choosing
                    // three images gives clipData with itemCount 3 and the list [u0, u1, u2]. A
                    // provider that fills only data gives [u]. When neither is present, an empty
                    // list is still passed to the callback.
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            uris.add(clipData.getItemAt(i).uri)
                        }
                    } else if (uri != null) {
                        uris.add(uri)
                    }
                    pendingMultipleFilesCallback?.invoke(uris)
                    pendingMultipleFilesCallback = null
                }
                CAPTURE_VIDEO_REQUEST_CODE -> {
                    // Some camera apps return the output URI in data, while others return no data
                    // when EXTRA_OUTPUT was supplied. In the second case a file URI for
                    // capturedVideoFile is built instead. If neither is available, the callback
                    // receives null.
                    val videoUri = uri ?: capturedVideoFile?.let { Uri.fromFile(it) }
                    pendingFileCallback?.invoke(videoUri)
                    pendingFileCallback = null
                    capturedVideoFile = null
                }
            }
        }
    }

    /**
     * The order of steps matters. Notification targets are read before any UI exists so the first
     * composition can navigate to them, and nsdHelper must be assigned before setContent because
     * the main screen reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Handle Push Notification Intent (Links/Deep link)
        intentFlow.value = intent
        // A cold start from a notification lands here, and a warm one lands in onNewIntent; both
        // paths feed the same pending fields.
        handleNotificationIntent(intent)

        // Request runtime permissions that are not granted yet
        val perms = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
        // From Android 13 (TIRAMISU), posting notifications needs its own runtime permission and
        // media access is split by type. Older versions use the broad storage permissions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            perms.add(Manifest.permission.READ_MEDIA_VIDEO)
            perms.add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // Only permissions that are not yet granted are requested, so no dialog appears once
        // everything is allowed. requestPermissions is asynchronous, and startup continues without
        // waiting for the user's answer.
        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 199)
        }
        
        // Initialize NSD Helper
        nsdHelper = NsdHelper(this)
        
        // Start background P2P service
        P2PBackgroundService.startService(this)

        setContent {
            KomunikaceP2PTheme {
                val activity = this@MainActivity
                val lifecycleOwner = LocalLifecycleOwner.current
                // Reports presence from the activity lifecycle: ON_START sets ONLINE, ON_STOP sets
                // BACKGROUND and ON_DESTROY sets OFFLINE. The observer is removed in onDispose so
                // it does not outlive the composition that added it.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START -> activity.chatViewModel.updateMyPresence("ONLINE")
                            Lifecycle.Event.ON_STOP -> activity.chatViewModel.updateMyPresence("BACKGROUND")
                            Lifecycle.Event.ON_DESTROY -> activity.chatViewModel.updateMyPresence("OFFLINE")
                            else -> {}
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                // isRegistrationChecked gates the whole UI. Until the view model finishes its
                // check, only a spinner is drawn, so the NavHost is never created before the
                // identity state is decided.
                val isChecked by activity.chatViewModel.isRegistrationChecked.collectAsState()
                val identity by activity.chatViewModel.activeIdentity.collectAsState()

                // Call state for the call overlay
                val callState by activity.chatViewModel.callManager.callState.collectAsState()

                // Runs the identity check again each time the active identity changes, including
                // the first value emitted before anything has loaded.
                LaunchedEffect(identity) {
                    activity.chatViewModel.checkIdentity(identity)
                }

                if (!isChecked) {
                    // Show loading indicator until the registration check finishes
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Created only after the check, so the graph below always starts from a
                    // decided identity state.
                    val navController = rememberNavController()
                    
                    // Dynamically set Start Destination based on whether active identity exists on first load
                    val startDest = if (identity != null) "main_screen" else "registration"

                    // Automatically transition back to registration if identity wipes out
                    LaunchedEffect(identity) {
                        // Handles an identity that disappears after startup. When the identity is
                        // already null at first composition, the graph starts on registration and
                        // no second registration entry is pushed.
                        if (identity == null) {
                            if (navController.currentDestination?.route != "registration") navController.navigate("registration")
                        } else if (navController.currentDestination?.route == "registration") {
                            // A registration that succeeded lands on the main screen; a refused one stays.
                            navigateOnIdentity(navController, mutableStateOf(identity))
                        }
                    }

                    // Handle push notification targets
                    val knownPeers by activity.chatViewModel.knownPeers.collectAsState(initial = null)
                    val pendingPId = activity.pendingTargetPeerId
                    val pendingGId = activity.pendingTargetGroupId
                    // Consumes notification targets once each. The peer target is handled first;
                    // clearing it changes the pendingPId key, which restarts this effect, and on
                    // that run any waiting group target is opened. Example: with both ids set, the
                    // first run opens chat/<peer>/… and the next run opens group_chat/<group>,
                    // leaving both fields null and both notifications dismissed. It waits for the
                    // peers to load, so a chat opened on a cold start gets the peer's stored address.
                    LaunchedEffect(identity, pendingPId, pendingGId, knownPeers == null) {
                        knownPeers?.let { navigateToPendingTarget(activity, navController, mutableStateOf(identity), mutableStateOf(it)) }
                    }

                    // Children of this Box are drawn in order, so the update dialog, the call
                    // overlay and the lock screen declared after NavHost paint over whichever
                    // destination is showing.
                    Box(modifier = Modifier.fillMaxSize()) {
                        NavHost(
                            navController = navController,
                            startDestination = startDest
                        ) {
                            composable("registration") {
                                RegistrationScreen(
                                    onRegistrationSuccess = { nickname, country, role, dobTimestamp, avatarUri ->
                                        activity.chatViewModel.registerNewUser(nickname, country, role, dobTimestamp, avatarUri) {}
                                    }
                                )
                            }
                            composable("main_screen") {
                                MainScreenContainer(
                                    nsdHelper = activity.nsdHelper,
                                    chatViewModel = activity.chatViewModel,
                                    onOpenPeerCard = { peer ->
                                        navController.navigate("peer_card/${peer.peerId}")
                                    },
                                    onOpenMyProfile = {
                                        navController.navigate("my_profile")
                                    },
                                    onOpenGroupChat = { groupId ->
                                        navController.navigate("group_chat/$groupId")
                                    },
                                    onOpenPrivateChatByPeer = { peer ->
                                        val otherIp = if (peer.lastKnownIp.isNotBlank()) peer.lastKnownIp else "203.0.113.10"
                                        val otherPort = if (peer.lastKnownPort > 0) peer.lastKnownPort else 9000
                                        navController.navigate("chat/${peer.peerId}/${otherIp}/${otherPort}")
                                    }
                                )
                            }
                            composable("my_profile") {
                                MyProfileScreen(
                                    onNavigateBack = { navController.popBackStack() },
                                    onChangeAvatarClick = { navController.navigate("avatar_picker") },
                                    onOpenPrivateChatByPeer = { peer ->
                                        val otherIp = if (peer.lastKnownIp.isNotBlank()) peer.lastKnownIp else "203.0.113.10"
                                        val otherPort = if (peer.lastKnownPort > 0) peer.lastKnownPort else 9000
                                        navController.navigate("chat/${peer.peerId}/${otherIp}/${otherPort}") {
                                            // popUpTo("main_screen") without inclusive removes
                                            // my_profile and everything above main_screen, so Back
                                            // from the chat lands on the main screen rather than
                                            // the profile.
                                            popUpTo("main_screen")
                                        }
                                    },
                                    chatViewModel = activity.chatViewModel
                                )
                            }
                            composable("avatar_picker") {
                                AvatarPickerScreen(
                                    chatViewModel = activity.chatViewModel,
                                    onNavigateBack = { navController.popBackStack() }
                                )
                            }
                            composable("peer_card/{peerId}") { backStackEntry ->
                                val peerId = backStackEntry.arguments?.getString("peerId") ?: ""
                                PeerCardScreen(
                                    peerId = peerId,
                                    chatViewModel = activity.chatViewModel,
                                    onOpenPrivateChat = { peer ->
                                        // Open direct chat immediately with NO query parameters
                                        val otherIp = if (peer.lastKnownIp.isNotBlank()) peer.lastKnownIp else "203.0.113.10"
                                        val otherPort = if (peer.lastKnownPort > 0) peer.lastKnownPort else 9000
                                        navController.navigate("chat/${peer.peerId}/${otherIp}/${otherPort}")
                                    },
                                    onOpenMyProfile = {
                                        navController.navigate("my_profile")
                                    },
                                    onNavigateBack = { navController.popBackStack() }
                                )
                            }
                            composable(
                                route = "chat/{peerId}/{peerHost}/{peerPort}"
                            ) { backStackEntry ->
                                val peerId = backStackEntry.arguments?.getString("peerId") ?: ""
                                val peerHost = backStackEntry.arguments?.getString("peerHost") ?: ""
                                // The port arrives as a string. A non-numeric value falls back to
                                // 9000 here, and a parsed value of zero or less is replaced with
                                // 9000 below, so ChatScreen always receives a positive port.
                                val peerPort = backStackEntry.arguments?.getString("peerPort")?.toIntOrNull() ?: 9000

                                ChatScreen(
                                    targetPeerId = peerId,
                                    targetPeerHost = peerHost,
                                    targetPeerPort = if (peerPort > 0) peerPort else 9000,
                                    chatViewModel = activity.chatViewModel,
                                    onNavigateBack = { navController.popBackStack() }
                                )
                            }
                            composable(
                                route = "group_chat/{groupId}"
                            ) { backStackEntry ->
                                val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
                                GroupChatScreen(
                                    groupId = groupId,
                                    chatViewModel = activity.chatViewModel,
                                    onNavigateBack = { navController.popBackStack() },
                                    onOpenPeerCard = { peer ->
                                        navController.navigate("peer_card/${peer.peerId}")
                                    }
                                )
                            }
                        }

                        // Startup update dialog with changelog
                        val showUpdateDialog by activity.chatViewModel.showStartupUpdateDialog.collectAsState()
                        val updateChangelog by activity.chatViewModel.updateChangelogText.collectAsState()
                        val availableVersion by activity.chatViewModel.availableUpdateVersion.collectAsState()
                        val context = androidx.compose.ui.platform.LocalContext.current

                        // The dialog is composed only while the flag is set and the changelog has
                        // text, so a blank changelog hides it even when the flag is true. The
                        // download button, the later button and an outside dismiss all reset the
                        // flag.
                        if (showUpdateDialog && !updateChangelog.isNullOrBlank()) {
                            AlertDialog(
                                onDismissRequest = {
                                    activity.chatViewModel.showStartupUpdateDialog.value = false
                                },
                                confirmButton = {
                                    Button(
                                        onClick = {
                                            activity.chatViewModel.showStartupUpdateDialog.value = false
                                            try {
                                                // The flag is raised before the browser opens, in
                                                // the same way as the pickers do, so the lock
                                                // overlay condition below treats this visit like a
                                                // picker launch.
                                                activity.chatViewModel.setExternalActionInProgress(true)
                                                activity.chatViewModel.unlockApp()
                                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app-release.apk"))
                                                context.startActivity(browserIntent)
                                            } catch (e: Exception) {
                                                activity.chatViewModel.setExternalActionInProgress(false)
                                                Toast.makeText(context, "Nelze otevřít odkaz", Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                                    ) {
                                        Text("Stáhnout")
                                    }
                                },
                                dismissButton = {
                                    TextButton(
                                        onClick = {
                                            activity.chatViewModel.showStartupUpdateDialog.value = false
                                        }
                                    ) {
                                        Text("Později")
                                    }
                                },
                                title = {
                                    Text(
                                        text = "🚀 K dispozici je nová verze v$availableVersion!",
                                        fontWeight = FontWeight.Bold
                                    )
                                },
                                text = {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(max = 280.dp)
                                            .verticalScroll(rememberScrollState())
                                    ) {
                                        Text(
                                            text = "Seznam změn a novinek:",
                                            fontSize = 12.sp,
                                            color = MaterialTheme.colorScheme.primary,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // The non-null assertion holds because this dialog is
                                        // composed only when updateChangelog is non-blank.
                                        Text(
                                            text = updateChangelog!!,
                                            fontSize = 11.sp,
                                            fontFamily = FontFamily.Monospace
                                        )
                                    }
                                }
                            )
                        }

                        // Call overlay
                        CallScreen(
                            callState = callState,
                            chatViewModel = activity.chatViewModel,
                            onAccept = {
                                activity.chatViewModel.acceptVoipCall()
                            },
                            onReject = {
                                activity.chatViewModel.rejectVoipCall("", 9000)
                            },
                            onEndCall = {
                                activity.chatViewModel.endVoipCall("", 9000)
                            }
                        )

                        // Global App Lock screen / Prank Overlay screen
                        val isPinLockEnabled by activity.chatViewModel.isPinLockEnabled.collectAsState()
                        val isAppUnlockedState = activity.chatViewModel.isAppUnlocked.collectAsState()
                        val isAppUnlocked by isAppUnlockedState
                        val isPrankActive by activity.chatViewModel.showFullscreenPrank.collectAsState()
                        val lockoutUntilState = activity.chatViewModel.lockoutUntilTime.collectAsState()
                        val lockoutUntil by lockoutUntilState
                        val maxAttempts by activity.chatViewModel.maxFailedAttempts.collectAsState()
                        val failedAttempts by activity.chatViewModel.failedPinAttempts.collectAsState()
                        activity.chatViewModel.lockoutDurationMinutes.collectAsState()
                        val prankVideoActive by activity.chatViewModel.showPrankVideo.collectAsState()
                        val customPath by activity.chatViewModel.customPrankVideoPath.collectAsState()
                        val prankType by activity.chatViewModel.prankVideoType.collectAsState()
                        val biometricActiveState = activity.chatViewModel.isBiometricEnabled.collectAsState()
                        val biometricActive by biometricActiveState


                        // A remembered clock, set when lockoutUntil changes and then ticked each
                        // second by lockoutCountdown until the lockout ends. A
                        // lockoutUntil of 0 means no lockout, because any current time is larger
                        // than 0.
                        val nowState = remember { mutableStateOf(System.currentTimeMillis()) }
                        var now by nowState
                        LaunchedEffect(lockoutUntil) {
                            now = System.currentTimeMillis()
                            lockoutCountdown(nowState, lockoutUntilState)
                        }
                        val isLockedOut = now < lockoutUntil

                        // Let the view model know when the lockout is over
                        LaunchedEffect(isLockedOut) {
                            // An ended lockout also takes the prank video away, so the PIN field returns.
                            dismissPrankOverlayIfUnlocked(isLockedOut, activity, lockoutUntilState)
                            // The lockoutUntil > 0 check stops clearLockout from firing at startup
                            // when no lockout was ever set. It runs only when a lockout that had
                            // been set is found to be over.
                            if (!isLockedOut && lockoutUntil > 0L) {
                                activity.chatViewModel.clearLockout()
                            }
                        }

                        // Prevents a new prompt on every recomposition or key change while the app
                        // stays locked. It is reset once the app unlocks, so the next lock prompts
                        // again.
                        val biometricPromptShown = remember { mutableStateOf(false) }

                        // Show the biometric prompt once while the app is locked
                        LaunchedEffect(biometricActive, isAppUnlocked, isLockedOut) {
                            // The prompt opens only when biometrics are enabled, the app is locked
                            // and no lockout is running; unlocking re-arms it.
                            updateBiometricPrompt(isLockedOut, activity, context, biometricActiveState, isAppUnlockedState, biometricPromptShown)
                        }

                        // Bypass prank lockdown screen if we have an active external action (photos, camera, avatar)
                        if (isPinLockEnabled && !isAppUnlocked && !activity.chatViewModel.isExternalActionInProgress()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background)
                                    .clickable {},
                                contentAlignment = Alignment.Center
                            ) {
                                // Video mode needs both the fullscreen overlay flag and the video
                                // flag. Otherwise the PIN card is shown, which is also what
                                // remains after dismissPrankOverlay.
                                if (isPrankActive && prankVideoActive) {
                                    // DISPLAY THE PRANK FULL-SCREEN VIDEO
                                    val rawResId = when (prankType) {
                                        "nedotykat_2" -> R.raw.nedotykat_2
                                        "blok" -> R.raw.blok
                                        else -> R.raw.nedotykat
                                    }
                                    
                                    // Works out which video URI to play. Known types map to
                                    // bundled raw resources by name, and any unrecognized type
                                    // uses the default clip. The "custom" type plays customPath
                                    // when it is non-blank and falls back to the resource URI if
                                    // parsing throws. The result is remembered per prankType and
                                    // customPath.
                                    val videoUri = remember(prankType, customPath) {
                                        when (prankType) {
                                            "custom" -> {
                                                if (!customPath.isNullOrBlank()) {
                                                    try {
                                                        // If reading from external gallery custom path
                                                        Uri.parse(customPath)
                                                    } catch (e: Exception) {
                                                        // An android.resource URI built from the package
                                                        // name and the resource id addresses the bundled raw
                                                        // file.
                                                        Uri.parse("android.resource://${context.packageName}/$rawResId")
                                                    }
                                                } else {
                                                    Uri.parse("android.resource://${context.packageName}/$rawResId")
                                                }
                                            }
                                            else -> {
                                                Uri.parse("android.resource://${context.packageName}/$rawResId")
                                            }
                                        }
                                    }
                                    
                                    Box(
                                        modifier = Modifier.fillMaxSize().background(Color.Black),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // The factory runs once when the view enters composition.
                                        // No update block is given, so a later change to videoUri
                                        // does not reach the existing VideoView.
                                        androidx.compose.ui.viewinterop.AndroidView(
                                            factory = { context ->
                                                android.widget.VideoView(context).apply {
                                                    setVideoURI(videoUri)
                                                    // Playback runs once and does not loop, then stops
                                                    // on its last frame.
                                                    setOnPreparedListener { mp ->
                                                        mp.isLooping = false
                                                        start()
                                                    }
                                                    setOnErrorListener { _, _, _ ->
                                                        // Mark the error as handled so no system error dialog appears
                                                        true
                                                    }
                                                    start()
                                                }
                                            },
                                            modifier = Modifier.fillMaxSize()
                                        )

                                        // Countdown text and a button to skip the video
                                        Column(
                                            modifier = Modifier.fillMaxSize().padding(32.dp),
                                            verticalArrangement = Arrangement.Bottom,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            // minutesToFull rounds the remaining time up to whole
                                            // minutes, with a minimum of one; any leftover of at
                                            // least one second counts as a full minute. Example:
                                            // diff 90,000 ms gives (90,000 + 59,000) / 60,000 = 2
                                            // minutes with the detail text 1m 30s. A diff of
                                            // 60,500 gives 1, and a diff of 0 still reads 1.
                                            val diff = maxOf(0L, lockoutUntil - now)
                                            val minutesToFull = maxOf(1L, (diff + 59000L) / 60000L)
                                            Text(
                                                text = if (isLockedOut) "Přihlášení bude možné za $minutesToFull minut (${diff / 60000}m ${(diff % 60000) / 1000}s)" else "Video přehráno. Můžete zadat PIN.",
                                                color = Color.White,
                                                fontSize = 18.sp,
                                                fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Center
                                            )
                                            Spacer(modifier = Modifier.height(16.dp))
                                            // Skipping is offered only after the lockout ends;
                                            // during the lockout the countdown text is the only
                                            // control.
                                            if (!isLockedOut) {
                                                Button(onClick = { activity.chatViewModel.dismissPrankOverlay() }) {
                                                    Text("Přeskočit video a zadat PIN")
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // NORMAL LOCK GATE OR PIN-ENTRY MODE AFTER PRANK COMPLETED
                                    var pinInputText by remember { mutableStateOf("") }
                                    // pinInputText lives only inside this branch, so switching to
                                    // the video and back starts with an empty field.
                                    Card(
                                        modifier = Modifier.fillMaxWidth(0.85f).wrapContentHeight(),
                                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                                    ) {
                                        Column(
                                            modifier = Modifier.padding(24.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Icon(
                                                imageVector = androidx.compose.material.icons.Icons.Default.Lock,
                                                contentDescription = "Zámek",
                                                modifier = Modifier.size(48.dp),
                                                tint = MaterialTheme.colorScheme.primary
                                            )
                                            Spacer(modifier = Modifier.height(16.dp))
                                            Text(
                                                text = "Aplikace je uzamčena",
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Spacer(modifier = Modifier.height(8.dp))
                                            
                                            // Both texts show the failed and maximum attempt
                                            // counts. The lockout text uses the same minute
                                            // rounding as the video countdown.
                                            val statusText = if (isLockedOut) {
                                                val diff = maxOf(0L, lockoutUntil - now)
                                                val min = maxOf(1L, (diff + 59000L) / 60000L)
                                                "Přihlášení bude možné za $min minut.\nZablokováno ještě ${diff / 60000}m ${(diff % 60000) / 1000}s (Neúspěchy: $failedAttempts/$maxAttempts)."
                                            } else {
                                                "Zadejte PIN pro odemknutí (neúspěchy: $failedAttempts/$maxAttempts)"
                                            }
                                            
                                            Text(
                                                text = statusText,
                                                fontSize = 12.sp,
                                                color = if (isLockedOut) Color.Red else Color.Gray,
                                                textAlign = TextAlign.Center
                                            )
                                            
                                            Spacer(modifier = Modifier.height(16.dp))
                                            // While a lockout runs, the PIN field, the unlock
                                            // button and the biometric button are all left out,
                                            // leaving only the status text.
                                            if (!isLockedOut) {
                                                // The keyboard Done action and the Odemknout button
                                                // run the same check. verifyAppPin decides the
                                                // outcome; this code only shows a toast and, on
                                                // failure, clears the field for the next try.
                                                OutlinedTextField(
                                                    value = pinInputText,
                                                    onValueChange = { pinInputText = it },
                                                    label = { Text("6-místný PIN") },
                                                    modifier = Modifier.fillMaxWidth(),
                                                    visualTransformation = PasswordVisualTransformation(),
                                                    keyboardOptions = KeyboardOptions(
                                                        keyboardType = KeyboardType.NumberPassword,
                                                        imeAction = ImeAction.Done
                                                    ),
                                                    keyboardActions = KeyboardActions(onDone = {
                                                        if (activity.chatViewModel.verifyAppPin(pinInputText)) {
                                                            Toast.makeText(context, "Aplikace odemčena", Toast.LENGTH_SHORT).show()
                                                        } else {
                                                            Toast.makeText(context, "Nesprávný PIN!", Toast.LENGTH_SHORT).show()
                                                            pinInputText = ""
                                                        }
                                                    }),
                                                    singleLine = true
                                                )
                                                Spacer(modifier = Modifier.height(16.dp))
                                                Button(
                                                    onClick = {
                                                        if (activity.chatViewModel.verifyAppPin(pinInputText)) {
                                                            Toast.makeText(context, "Aplikace odemčena", Toast.LENGTH_SHORT).show()
                                                        } else {
                                                            Toast.makeText(context, "Nesprávný PIN!", Toast.LENGTH_SHORT).show()
                                                            pinInputText = ""
                                                        }
                                                    },
                                                    modifier = Modifier.fillMaxWidth()
                                                ) {
                                                    Text("Odemknout")
                                                }
                                                
                                                // A manual retry, because the automatic biometric
                                                // prompt runs only once per locked period.
                                                if (biometricActive) {
                                                    Spacer(modifier = Modifier.height(8.dp))
                                                    OutlinedButton(
                                                        onClick = { showBiometricPrompt(context, activity.chatViewModel) },
                                                        modifier = Modifier.fillMaxWidth()
                                                    ) {
                                                        Text("Biometrie (Otisk prstu)")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent makes getIntent return the newest intent. handleNotificationIntent then writes the
     * Compose-backed pending fields, which restarts the navigation effect in the running UI
     * without recreating the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intentFlow.value = intent
        handleNotificationIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tear down NSD registration when the activity is destroyed
        try {
            // The call is wrapped so that an exception during teardown is only printed and does
            // not interrupt destruction.
            nsdHelper.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
