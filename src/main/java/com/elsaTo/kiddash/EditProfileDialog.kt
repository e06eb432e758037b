/*
 * Lets the user change their username and, optionally, their profile picture from a dialog.
 * Tapping the picture opens a system image picker, and onActivityResult keeps the chosen Uri in
 * filepath and previews it. Submit shows progressDialog and calls uploadPicture, which uploads to
 * Firebase Storage and sets urlTask to a task that yields the download URL; when that task
 * succeeds, saveData writes the name and URL under Users/<uid>. If no image was picked, saveName
 * writes only the name. After a successful write, the hosting ProfileActivity is told to reload
 * through ReloadActivity and the dialog closes.
 */
package com.elsaTo.kiddash

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso
import kotlin.random.Random

class EditProfileDialog: DialogFragment() {
    /**
     * Cached by getDialogProgressBar, so later calls reuse one builder instead of making another.
     */
    override var builder: AlertDialog.Builder?=null
    /**
     * Built in onCreate, which runs before onCreateDialog, so the submit listener can show it.
     */
    override var progressDialog: AlertDialog?=null
    var reload: ReloadActivity?=null
    private val imageRequestCode=111
    /**
     * Stays null until an image is picked, and uploadPicture starts an upload only when it is set.
     */
    var filepath:Uri?=null
    /**
     * Is non-null only after uploadPicture has run with filepath set, which is what the submit
     * branch tests.
     */
    var urlTask:Task<Uri>?=null
    var imageUrl:String?=null
    var mDialog:ProgressDialog?= null
    /**
     * Read once when the fragment is constructed; its uid is the database key used by saveData and
     * saveName.
     */
    var mUser: FirebaseUser?= FirebaseAuth.getInstance().currentUser
    var imageNumber=0
    var mSubmitButton: Button?=null
    var mCircleImageView: ImageView ?= null
    var mName: EditText?= null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // No parent is passed because the dialog builder below takes ownership of the view.
        val view =  LayoutInflater.from(context).inflate(R.layout.fragment_edith_profile_dalog, null)

        val builder= MaterialAlertDialogBuilder(requireContext())
        builder.setView(view)

        mName=view.findViewById(R.id.MUSERNAME)
        mSubmitButton=view.findViewById(R.id.SUBMIT)
        mCircleImageView=view.findViewById(R.id.MPROFILEPIC)

        // The current values come from MainActivity's static fields, so the user edits what is
        // already stored.
        mName!!.setText(MainActivity.S_username)
        Picasso.get().load(MainActivity.S_profilePic).placeholder(
                R.drawable.ic_baseline_person_24
        ).into(mCircleImageView)

        //set on click listener to the image view
        mCircleImageView!!.setOnClickListener {
            openImage()
        }

        mSubmitButton!!.setOnClickListener{
            progressDialog!!.show()

            uploadPicture()      //starts the upload and sets urlTask when an image was picked
            if ( urlTask!= null){
                // The complete listener fires on both outcomes; its else branch closes both
                // progress dialogs.
                urlTask!!.addOnCompleteListener{task ->

                        if (task.isSuccessful) {
                            val result=task.result
                            // The download URL is stored before saveData, which reads imageUrl.
                            imageUrl=result.toString()
                            saveData()
                        } else {
                            Toast.makeText(context, "Image Uploaded Failed", Toast.LENGTH_SHORT).show()
                            mDialog!!.dismiss()
                            progressDialog!!.dismiss()
                        }
                    }.addOnFailureListener {
                        Toast.makeText(requireContext(), "Failed Because ${it.cause}", Toast.LENGTH_SHORT).show()
                    }
            }else{
                Toast.makeText(requireContext(), "No Image Selected", Toast.LENGTH_SHORT).show()
                saveName()
            }

        }



        return builder.create()
    }

    private fun openImage() {
        val intent= Intent()
        intent.type="image/*"
        intent.action=Intent.ACTION_GET_CONTENT

        // The request code 111 is how onActivityResult recognises this picker's result.
        startActivityForResult(Intent.createChooser(intent,"Select an Image"),imageRequestCode)
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // filepath is assigned before getBitmap, so it stays set for uploadPicture even if
        // decoding the preview throws.
        if (requestCode == imageRequestCode && data != null) {
            try {
                filepath=data.data
                val bitmap= MediaStore.Images.Media.getBitmap(context?.contentResolver,filepath)
                mCircleImageView!!.setImageBitmap(bitmap)

            } catch (e: Exception) {
                Log.d(TAG, "onActivityResult: ${e.cause}")
            }

        }
    }

    private fun uploadPicture(){


        if (filepath != null) {
            // Is only created on this path, which the failure branch in the submit listener relies
            // on, since urlTask exists only after this block runs.
            mDialog=ProgressDialog(context)
            mDialog!!.setTitle("Uploading Image")
            mDialog!!.show()

            val storage= FirebaseStorage.getInstance()
            val storageReference=storage.reference
            //create space to upload this file with custom name
            imageNumber=Random.nextInt(1000000)

            // The object name is the user's email followed by a random number from 0 to 999999,
            // e.g. imageNumber 4821 gives "images/<email>4821.jpg".
            val imagePoint=storageReference.child("images/"+ MainActivity.S_email + "$imageNumber" + ".jpg")
            imageNumber++
            val uploadImage = imagePoint.putFile(filepath!!)
            // Rethrowing the upload's exception makes urlTask fail, so the submit listener sees an
            // unsuccessful task. On success the task returned here is the download-URL lookup, so
            // urlTask's result is the stored file's Uri.
            urlTask = uploadImage.continueWithTask {task ->
                if (!task.isSuccessful) {
                    throw task.exception!!
                }else{
                    mDialog!!.dismiss()
                }
                imagePoint.downloadUrl
            }

        }
    }

    /**
     * updateChildren writes only the keys in the map under Users/<uid> and leaves other children
     * alone. imageUrl must already hold the download URL.
     */
    private fun saveData() {
        progressDialog!!.show()

        val mUserName=mName!!.text.toString().trim()
        val hashMap=HashMap<String, Any?>()
        hashMap["Username"]=mUserName
        hashMap["ImageUrl"]=imageUrl!!

        val databaseReference= FirebaseDatabase.getInstance().getReference("Users")
        val userReference=databaseReference.child(mUser!!.uid)

        userReference.updateChildren(hashMap).addOnCompleteListener {
            if (it.isSuccessful){
                Toast.makeText(requireContext(),"Update Successful",Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
                reload!!.reloadProfileActivity()
                dialog!!.dismiss()

            }else{
                Toast.makeText(requireContext(),"UpLoad Failed try Again",Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Does the same as saveData but sends only Username, so any stored ImageUrl is kept.
     */
    private fun saveName() {
        progressDialog!!.show()

        val mUserName=mName!!.text.toString().trim()
        val hashMap=HashMap<String?, Any?>()
        hashMap["Username"]=mUserName

        val databaseReference= FirebaseDatabase.getInstance().getReference("Users")
        val userReference=databaseReference.child(mUser!!.uid)

        userReference.updateChildren(hashMap).addOnCompleteListener {
            if (it.isSuccessful){
                Toast.makeText(requireContext(),"Update Successful",Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
                reload!!.reloadProfileActivity()
                dialog!!.dismiss()

            }else{
                Toast.makeText(requireContext(),"UpLoad Failed try Again",Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = getDialogProgressBar()!!.create()
        // Stops the user from closing the progress dialog by tapping outside it, so only the
        // code's dismiss calls hide it.
        progressDialog!!.setCanceledOnTouchOutside(false)
    }
    /**
     * Creates the builder with the R.layout.dialog view on first use and returns the cached one
     * after that.
     */
    private fun getDialogProgressBar(): AlertDialog.Builder? {
        if (builder == null) {
            builder = AlertDialog.Builder(context!!)
            builder!!.setView(R.layout.dialog)
        }
        return builder
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
       // reload is set only when the host is a ProfileActivity, and both save methods call it with
       // !! after a successful write.
       if ( context is ProfileActivity) reload= context
    }

    /**
     * Implemented by the host activity so that a successful save can make it refresh the profile
     * it shows.
     */
    interface ReloadActivity{
        fun reloadProfileActivity()
    }

    companion object{
        /**
         * Tag for the log message written when the picked image cannot be decoded.
         */
        const val TAG="EdithProfileDialog"
    }
}
