/*
 * Lets the user view and replace their avatar image. On start it shows the avatar held by
 * ShareUtils, or fetches one from MemberApi when none is held. A camera shot or gallery pick comes
 * back in onActivityResult and is sent to UCrop for a square crop written to destinationUri. The
 * cropped image is then decoded, JPEG-compressed, Base64-encoded and posted as JSON by
 * uploadAvatar. The camera output file and destinationUri are fixed per activity instance and
 * shared by the capture, crop and save steps.
 */
package com.lorvalio.scan.access.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.yalantis.ucrop.UCrop
import com.lorvalio.core.activity.BaseSwipeBackActivity
import com.lorvalio.core.error.ErrorHandler
import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.toast.showToast
import com.lorvalio.core.util.StatusBarUtils
import com.lorvalio.core.util.RequestBodies
import com.lorvalio.core.util.AutoDisposeUtil
import com.lorvalio.core.util.JsonUtils2
import com.lorvalio.core.util.CoroutineLauncher
import com.lorvalio.core.weight.MarqueeTextView
import com.lorvalio.scan.access.R
import com.lorvalio.scan.access.api.MemberApi
import com.lorvalio.scan.access.utils.ShareUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import retrofit2.HttpException

/**
 * CheckResult is suppressed because the click subscriptions below discard the Disposable that
 * subscribe returns.
 */
@SuppressLint("CheckResult")
class UpdatePhotoActivity : BaseSwipeBackActivity() {

    /**
     * The timestamp is taken once, when the activity is constructed, so every crop in one instance
     * writes to the same DCIM file. After a successful upload uploadAvatar saves this file's path.
     */
    private val destinationUri = Uri.fromFile(
        File(
            Environment.getExternalStorageDirectory().absolutePath + File.separator +
                    Environment.DIRECTORY_DCIM + File.separator, System.currentTimeMillis().toString() + ".jpg"
        )
    )
    /**
     * Stays null until initView loads it; uploadAvatar starts this animation on the loading icon.
     */
    private var loadingAnimation: Animation? = null
    /**
     * The name is fixed, so each capture overwrites the previous one. openCamera hands this file
     * to the camera as its output, and onActivityResult reads it back as the crop source.
     */
    private val takePhotoFileLazy: Lazy<File> = lazy {
        File(
            Environment.getExternalStorageDirectory().absolutePath + File.separator
                    + Environment.DIRECTORY_DCIM
                    + File.separator, "take-photo-file.jpg"
        )
    }

    /**
     * Pads the app bar by the status bar height so the toolbar sits below the status bar. Each
     * button asks for its permission on every click; a denial only shows a toast, and a grant
     * opens the camera or the picker.
     */
    override fun initView(bundle: Bundle?) {
        findViewById<View>(R.id.appBarLayoutPhoto)
            .setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        findViewById<MarqueeTextView>(R.id.toolBarTitle).text = "设置个人头像"
        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        initToolbar(toolbar)
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate)

        // When ShareUtils holds an avatar (after an upload it is the cropped file's path), Glide
        // loads it locally. Otherwise the image comes from the server.
        if (!TextUtils.isEmpty(ShareUtils.getAvatar(this))) {
            Glide.with(this).load(ShareUtils.getAvatar(this)).into(findViewById<ImageView>(R.id.update_photo_iv))
        } else {
            loadAvatarFromServer()
        }

        // The click streams use this activity's scope provider, so their subscriptions are bound
        // to it.
        AutoDisposeUtil.clicks(findViewById<TextView>(R.id.update_camera), AutoDisposeUtil.scopeProvider(this)).subscribe {
            easyRequestPermission(arrayOf(Manifest.permission.CAMERA), {
                showToast("没有访问相机权限,请到设置打开")
            }) { openCamera() }
        }
        AutoDisposeUtil.clicks(findViewById<TextView>(R.id.update_album), AutoDisposeUtil.scopeProvider(this)).subscribe {
            easyRequestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), {
                showToast("没有访问外部存储权限,请到设置打开")
            }) { startGalleryIntent() }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_update_photo

    /**
     * The resolveActivity check avoids an ActivityNotFoundException when no installed app handles
     * an image GET_CONTENT request.
     */
    private fun startGalleryIntent() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
            .apply { type = "image/*" }
        if (galleryIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(galleryIntent, REQUEST_GALLERY_IMAGE)
        } else {
            showToast("无法打开相册")
        }
    }

    @SuppressLint("CheckResult")
    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            val outputUri = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    FileProvider.getUriForFile(
                        this,
                        packageName + ".fileProvider",
                        getTakePhotoFile()
                    )
                }
                else -> Uri.fromFile(getTakePhotoFile())
            }
            // With EXTRA_OUTPUT set, the camera writes the picture to that location.
            // onActivityResult then reads the file, not the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO)
        } else {
            showToast("无法启动相机")
        }
    }


    /**
     * A 200 response with a body is decoded straight into the ImageView. A 200 response without a
     * body, or any other code, shows the placeholder; the other codes also show the error body.
     * Exceptions from the call go to ErrorHandler.
     */
    private fun loadAvatarFromServer() {
        CoroutineLauncher.launch(this@UpdatePhotoActivity) {
            try {
                val response = MemberApi.getAvatar()
                if (response.code() == 200) {
                    val body = response.body()
                    if (body != null) {
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // ImageView empty.
                        val bitmap =
                            BitmapFactory.decodeStream(
                                body
                                    .byteStream()
                            )
                        findViewById<ImageView>(R.id.update_photo_iv).setImageBitmap(bitmap)
                    } else {
                        Glide.with(this@UpdatePhotoActivity).load(R.drawable.header_icon_placeholder).into(findViewById<ImageView>(R.id.update_photo_iv))
                    }
                } else {
                    Glide.with(this@UpdatePhotoActivity)
                        .load(R.drawable.header_icon_placeholder)
                        .into(findViewById<ImageView>(R.id.update_photo_iv))

                    ToastUtils.showError(this@UpdatePhotoActivity, response.errorBody())
                }
            } catch (ex: Exception) {
                when (ex) {
                    is HttpException -> ErrorHandler.handle(
                        this@UpdatePhotoActivity,
                        ex
                    )
                    else -> ErrorHandler.handle(this@UpdatePhotoActivity, ex)
                }
            }
        }
    }

    /**
     * UCrop delivers its outcome to onActivityResult under UCrop.REQUEST_CROP. The 1:1 ratio and
     * the 500×500 cap make the result a square of at most 500 pixels per side.
     */
    private fun cropImage(uri: Uri, destinationUri: Uri) {
        val options = UCrop.Options().apply {
            val color = ContextCompat.getColor(this@UpdatePhotoActivity, R.color.theme_blue)
            this.setToolbarColor(color)
            this.setStatusBarColor(color)
            this.setCircleDimmedLayer(false)
            this.setHideBottomControls(false)
        }
        UCrop.of(uri, destinationUri)
            .withAspectRatio(1f, 1f)//宽高比例
            .withOptions(options)
            .withMaxResultSize(500, 500)
            .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled result is ignored; a failed crop only logs its error.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // The crop source is the camera file, given as a plain file URI.
                REQUEST_TAKE_PHOTO -> {
                    cropImage(Uri.fromFile(getTakePhotoFile()), destinationUri)

                }
                // getPathFromIntent returns "" when it cannot resolve the picked item. The crop
                // runs only when RequestBodies.isNotEmpty accepts the path, and otherwise the pick
                // is dropped with no message.
                REQUEST_GALLERY_IMAGE -> if (null != intent) {
                    val path = getPathFromIntent(this, intent)
                    if (RequestBodies.isNotEmpty(path)) {
                        cropImage(Uri.fromFile(File(path)), destinationUri)
                    }
                }
                // getBitmap decodes the cropped file in full before uploading it. A null output
                // URI skips the upload.
                UCrop.REQUEST_CROP -> if (null != intent) {
                    val resultUri = UCrop.getOutput(intent)
                    resultUri?.let { uri ->
                        val bm = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                        uploadAvatar(bm)
                    }

                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR && requestCode == UCrop.REQUEST_CROP && null != intent) {
            val cropError = UCrop.getError(intent)
            cropError?.printStackTrace()
        }
    }

    /**
     * Returns null for a null bitmap or when compression throws IOException. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works after close, and the second
     * flush and close in finally are harmless. Base64.DEFAULT inserts line breaks into the output.
     */
    private fun encodeBitmap(bm: Bitmap?): String? {
        var baos: ByteArrayOutputStream? = null
        if (bm != null) {
            try {
                baos = ByteArrayOutputStream()
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    baos?.flush()
                    baos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Null and file schemes yield uri.path directly. A content URI is looked up through its DATA
     * column, taking the first row only. Any other scheme, or a missing row or column, gives null.
     * uploadAvatar passes the file URI destinationUri, so that call takes the direct branch.
     */
    private fun resolveUriPath(uri: Uri?): String? {
        if (uri == null) {
            return null
        } else {
            val scheme = uri.scheme
            var path: String? = null
            when (scheme) {
                null -> path = uri.path
                ContentResolver.SCHEME_FILE -> path = uri.path
                ContentResolver.SCHEME_CONTENT -> {
                    path = null
                    val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
                    val cursor = contentResolver.query(uri, projection, null, null, null)

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val columnIndex =
                                cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                            if (columnIndex > -1) {
                                path = cursor.getString(columnIndex)
                            }
                        }
                        cursor.close()
                    }
                }
            }
            return path
        }
    }

    /**
     * The bitmap comes from the crop step in onActivityResult. On success the ImageView shows this
     * same bitmap, and the saved avatar becomes the path of destinationUri.
     */
    private fun uploadAvatar(bmp: Bitmap?) {
        // The loading overlay is shown before the request starts and hidden again whatever the
        // answer.
        findViewById<View>(R.id.layout_loading_photo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loading_tv_bottom).text = "正在上传头像"
        findViewById<ImageView>(R.id.loading_iv).startAnimation(loadingAnimation)
        CoroutineLauncher.launch(this@UpdatePhotoActivity) {
            val base64 = encodeBitmap(bmp)
            // A null encoding hides the overlay and returns without a message or a request.
            if (base64 == null) {
                findViewById<View>(R.id.layout_loading_photo).visibility = View.GONE
                return@launch
            }
            try {
                // The request body is a single-key JSON object, {"avatar": "<base64 text>"}.
                val map = mapOf("avatar" to base64)
                val json =
                    JsonUtils2.json().stringify(
                        JsonUtils2.mapSerializer(),
                        map
                    )
                val body = RequestBodies.toRequestBody(json)
                val result = MemberApi.uploadAvatar(body)
                if (result.code() == 200) {
                    findViewById<View>(R.id.layout_loading_photo).visibility = View.GONE
                    // Saving the cropped file's path lets the next initView load the avatar
                    // through Glide without contacting the server.
                    val path = resolveUriPath(destinationUri)
                    ShareUtils.saveAvatar(path,this@UpdatePhotoActivity)
                    findViewById<ImageView>(R.id.update_photo_iv).setImageBitmap(bmp)
                } else {
                    findViewById<View>(R.id.layout_loading_photo).visibility = View.GONE
                    ToastUtils.showError(this@UpdatePhotoActivity, result.errorBody())
                }
            } catch (ex: Exception) {
                // Any failure in building or sending the request hides the overlay before
                // ErrorHandler reports it.
                findViewById<View>(R.id.layout_loading_photo).visibility = View.GONE
                ex.printStackTrace()
                when (ex) {
                    is HttpException -> ErrorHandler.handle(
                        this@UpdatePhotoActivity,
                        ex
                    )
                    else -> ErrorHandler.handle(this@UpdatePhotoActivity, ex)
                }
            }
        }
    }


    /**
     * Returns "" when the intent has no data or no branch resolves a path. A document URI is
     * handled by its authority. A generic content URI is queried directly, and a file URI gives
     * its path.
     */
    private fun getPathFromIntent(context: Context, intent: Intent): String {
        var path = ""
        intent.data?.let {
            path = when {
                DocumentsContract.isDocumentUri(
                    context,
                    it
                ) -> {
                    val documentId = DocumentsContract.getDocumentId(it)
                    when {
                        "com.android.providers.media.documents" == it.authority -> {
                            // A media document ID has the form "type:id". For example, "image:42"
                            // splits into ["image", "42"], and element 1 gives the selection
                            // "_id=42" against the external images table. An ID with no colon
                            // would make index 1 throw.
                            val id = documentId.split(":".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                            val selection = MediaStore.Images.Media._ID + "=" + id
                            queryDataColumn(context, uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection = selection)
                        }
                        "com.android.providers.downloads.documents" == it.authority && documentId.toLongOrNull() != null -> {
                            // A numeric downloads provider document ID is a row ID and is appended
                            // to the public downloads URI. Other IDs ("raw:", "msf:") yield no path.
                            queryDataColumn(
                                context,
                                ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(documentId)),
                                null
                            )
                        }
                        else -> ""
                    }
                }
                "content".equals(it.scheme, ignoreCase = true) -> queryDataColumn(context, it, null)
                "file".equals(it.scheme, ignoreCase = true) -> it.path ?: ""
                else -> ""
            }
        }
        return path
    }

    /**
     * Passing a null projection returns every column, so the DATA column is found by name. A null
     * cursor or an empty result returns "". The cursor is closed whenever it is non-null.
     */
    private fun queryDataColumn(
        context: Context, uri: Uri, selection: String?
    ): String {
        var path = ""
        val cursor = context.contentResolver.query(uri, null, selection, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(MediaStore.Images.Media.DATA)
                // A provider without the DATA column gives -1, which leaves the result empty.
                if (columnIndex > -1) {
                    path = it.getString(columnIndex)
                }
            }
            it.close()
        }
        return path
    }

    /**
     * Returns the same File instance on every call; the instance is created on the first call.
     */
    private fun getTakePhotoFile(): File {
        return takePhotoFileLazy.value
    }

    /**
     * onActivityResult dispatches on these codes, so they must stay distinct from each other and
     * from UCrop.REQUEST_CROP.
     */
    companion object {
        private const val REQUEST_GALLERY_IMAGE = 1
        private const val REQUEST_TAKE_PHOTO = 2

    }
}
