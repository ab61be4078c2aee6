/*
 * STAND-IN for the CAD tool's IP-encryption library sld_filejni, which FileUtilities loads
 * through AltLibraryLoader. The real library decrypts and encrypts protected files under a
 * licence. This stand-in has no licence: initialising does nothing, and every encrypted read
 * (read1) and every write (write0) throws the exception FileUtilities.createException builds for
 * IpError NO_LICENSE. It decodes nothing and writes no file.
 */
#include <jni.h>

#define NO_LICENSE 7

static void refuse(JNIEnv *env, jclass fileUtilities)
{
   jmethodID create = (*env)->GetStaticMethodID(env, fileUtilities, "createException",
                                                "(ILjava/lang/String;)Ljava/lang/Exception;");
   if (create == NULL)
      return; /* NoSuchMethodError is pending */
   jstring message = (*env)->NewStringUTF(env, "No licence is available for IP encryption");
   jobject exception = (*env)->CallStaticObjectMethod(env, fileUtilities, create, NO_LICENSE, message);
   if (exception != NULL)
      (*env)->Throw(env, (jthrowable) exception);
}

JNIEXPORT void JNICALL Java_com_torrazo_utilities_FileUtilities_initIds0(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_torrazo_utilities_FileUtilities_init0(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_torrazo_utilities_FileUtilities_cleanup0(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jobject JNICALL Java_com_torrazo_utilities_FileUtilities_read1(JNIEnv *env, jclass cls, jstring path)
{
   refuse(env, cls);
   return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_torrazo_utilities_FileUtilities_write0(JNIEnv *env, jclass cls,
   jstring encryptedFile, jstring plainText, jint representation, jobjectArray sources)
{
   refuse(env, cls);
   return JNI_FALSE;
}
