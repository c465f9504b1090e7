/*
 * Stand-in for the native library "native-crypto" of the retail-mode tool
 * (com.cyretra.retailmode.tool.NativeInterface). It encrypts and decrypts content files the
 * way the tool's Java path does: AES/CBC/PKCS5Padding, the fixed IV RmConstants.RMIVSTR and a
 * 128-bit key from the password by PBKDF2WithHmacSHA1 over RmConstants.RMSALT with
 * RmConstants.RMCOUNTER rounds (OpenSSL's libcrypto). With no output path, or the input's own
 * path, the result replaces the input file.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>

#define RM_IV "1234567887654321"
#define RM_SALT "SALT_PLACEHOLDER"
#define RM_COUNTER 10
#define RM_KEY_LEN 16
#define RM_BUFFER_LEN 10240

static int crypt_file(const char *in, const char *out, const char *password, int encrypt)
{
    unsigned char key[RM_KEY_LEN];
    unsigned char buf[RM_BUFFER_LEN], res[RM_BUFFER_LEN + EVP_MAX_BLOCK_LENGTH];
    char tmp[4096];
    const char *target = out;
    int ok = 0, n, len;
    FILE *fin = NULL, *fout = NULL;
    EVP_CIPHER_CTX *ctx = NULL;

    if (out == NULL || strcmp(in, out) == 0) {
        if (snprintf(tmp, sizeof(tmp), "%s.tmp", in) >= (int) sizeof(tmp))
            return 0;
        target = tmp;
    }
    if (!PKCS5_PBKDF2_HMAC_SHA1(password, (int) strlen(password), (const unsigned char *) RM_SALT,
                                (int) strlen(RM_SALT), RM_COUNTER, RM_KEY_LEN, key))
        return 0;
    fin = fopen(in, "rb");
    fout = fin ? fopen(target, "wb") : NULL;
    ctx = EVP_CIPHER_CTX_new();
    if (fin && fout && ctx
        && EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, key, (const unsigned char *) RM_IV, encrypt)) {
        ok = 1;
        while (ok && (n = (int) fread(buf, 1, sizeof(buf), fin)) > 0)
            ok = EVP_CipherUpdate(ctx, res, &len, buf, n) && fwrite(res, 1, len, fout) == (size_t) len;
        ok = ok && !ferror(fin) && EVP_CipherFinal_ex(ctx, res, &len)
             && fwrite(res, 1, len, fout) == (size_t) len;
    }
    if (ctx)
        EVP_CIPHER_CTX_free(ctx);
    if (fin)
        fclose(fin);
    if (fout && fclose(fout) != 0)
        ok = 0;
    if (!ok) {
        if (fout)
            remove(target);
        fprintf(stderr, "native-crypto: %s of %s failed\n", encrypt ? "encryption" : "decryption", in);
        return 0;
    }
    if (target == tmp && rename(tmp, in) != 0)
        return 0;
    return 1;
}

static jboolean crypt_call(JNIEnv *env, jstring jin, jstring jout, jstring jkey, int encrypt)
{
    const char *in, *out = NULL, *key;
    int ok = 0;

    if (jin == NULL || jkey == NULL)
        return JNI_FALSE;
    in = (*env)->GetStringUTFChars(env, jin, NULL);
    key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (jout != NULL)
        out = (*env)->GetStringUTFChars(env, jout, NULL);
    if (in && key && (jout == NULL || out))
        ok = crypt_file(in, out, key, encrypt);
    if (out)
        (*env)->ReleaseStringUTFChars(env, jout, out);
    if (key)
        (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (in)
        (*env)->ReleaseStringUTFChars(env, jin, in);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cyretra_retailmode_tool_NativeInterface_C_1Encrypt(
        JNIEnv *env, jobject self, jstring in, jstring out, jstring key)
{
    return crypt_call(env, in, out, key, 1);
}

JNIEXPORT jboolean JNICALL Java_com_cyretra_retailmode_tool_NativeInterface_C_1Decrypt(
        JNIEnv *env, jobject self, jstring in, jstring out, jstring key)
{
    return crypt_call(env, in, out, key, 0);
}
