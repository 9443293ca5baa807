/* The documents backend of HorizonDocumentsProvider. It works on the app's files directory, which
 * Java passes as dataDir: the document ID "horizon" is that directory and "horizon/a/b" is
 * dataDir/a/b. Results are JSON, as HorizonDocumentsProvider parses them. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define ROOT_ID "horizon"
#define PATH_SIZE 4096

/* DocumentsContract.Root and DocumentsContract.Document flags */
enum {
    ROOT_FLAGS = 1 | 2 | 16, /* FLAG_SUPPORTS_CREATE | FLAG_LOCAL_ONLY | FLAG_SUPPORTS_IS_CHILD */
    SUPPORTS_WRITE = 2, SUPPORTS_DELETE = 4, DIR_SUPPORTS_CREATE = 8, SUPPORTS_RENAME = 64,
    SUPPORTS_COPY = 128, SUPPORTS_MOVE = 256, SUPPORTS_REMOVE = 1024,
    CHANGES = SUPPORTS_DELETE | SUPPORTS_RENAME | SUPPORTS_COPY | SUPPORTS_MOVE | SUPPORTS_REMOVE
};

/* Writes the file path of a document ID into path; returns 0 for an ID outside "horizon". */
static int to_path(const char *dataDir, const char *id, char *path) {
    size_t length = strlen(ROOT_ID);
    if (strncmp(id, ROOT_ID, length) != 0 || (id[length] != '\0' && id[length] != '/')) return 0;
    snprintf(path, PATH_SIZE, "%s%s", dataDir, id + length);
    return 1;
}

static void put_string(FILE *out, const char *text, size_t length) {
    fputc('"', out);
    for (size_t i = 0; i < length; i++) {
        unsigned char c = text[i];
        if (c == '"' || c == '\\') fprintf(out, "\\%c", c);
        else if (c < 0x20) fprintf(out, "\\u%04x", c);
        else fputc(c, out);
    }
    fputc('"', out);
}

/* Writes the row object of one document; returns 0 when it does not exist. */
static int put_row(FILE *out, const char *path, const char *id) {
    struct stat info;
    if (stat(path, &info) != 0) return 0;
    int folder = S_ISDIR(info.st_mode);
    const char *slash = strrchr(id, '/');
    const char *name = slash ? slash + 1 : "Horizon";
    fputs("{\"document_id\":", out);
    put_string(out, id, strlen(id));
    fputs(",\"_display_name\":", out);
    put_string(out, name, strlen(name));
    fprintf(out, ",\"mime_type\":\"%s\",\"flags\":%d,\"_size\":%lld,\"last_modified\":%lld}",
            folder ? "vnd.android.document/directory" : "application/octet-stream",
            folder ? DIR_SUPPORTS_CREATE | (slash ? CHANGES : 0) : SUPPORTS_WRITE | CHANGES,
            (long long) info.st_size, info.st_mtim.tv_sec * 1000LL + info.st_mtim.tv_nsec / 1000000);
    return 1;
}

/* Writes folder/name into path, or "folder/name (n)" with the first n that is free. */
static void free_path(char *path, const char *folder, const char *name) {
    snprintf(path, PATH_SIZE, "%s/%s", folder, name);
    for (int n = 1; access(path, F_OK) == 0; n++) snprintf(path, PATH_SIZE, "%s/%s (%d)", folder, name, n);
}

static int copy_tree(const char *from, const char *to) {
    struct stat info;
    if (stat(from, &info) != 0) return 0;
    if (S_ISDIR(info.st_mode)) {
        DIR *folder = opendir(from);
        int ok = folder != NULL && mkdir(to, 0770) == 0;
        for (struct dirent *entry; ok && (entry = readdir(folder)) != NULL;) {
            if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
            char source[PATH_SIZE], target[PATH_SIZE];
            snprintf(source, sizeof source, "%s/%s", from, entry->d_name);
            snprintf(target, sizeof target, "%s/%s", to, entry->d_name);
            ok = copy_tree(source, target);
        }
        if (folder) closedir(folder);
        return ok;
    }
    int in = open(from, O_RDONLY | O_CLOEXEC);
    int out = in < 0 ? -1 : open(to, O_WRONLY | O_CREAT | O_EXCL | O_CLOEXEC, 0660);
    char buffer[65536];
    ssize_t count = out < 0 ? -1 : 0;
    while (count >= 0 && (count = read(in, buffer, sizeof buffer)) > 0) {
        if (write(out, buffer, count) != count) count = -1;
    }
    if (in >= 0) close(in);
    if (out >= 0 && close(out) != 0) count = -1;
    return count == 0;
}

static int remove_entry(const char *path, const struct stat *info, int type, struct FTW *walk) {
    return remove(path);
}

static void throw_not_found(JNIEnv *env, const char *id) {
    char message[PATH_SIZE + 128];
    snprintf(message, sizeof message, "%s: %s", id, strerror(errno ? errno : ENOENT));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), message);
}

JNIEXPORT jstring JNICALL Java_dev_horizon_android_HorizonDocumentsProvider_nativeCall(
    JNIEnv *env, jclass type, jstring dataDirString, jstring operationString, jstring idString,
    jstring extraString) {
    const char *dataDir = (*env)->GetStringUTFChars(env, dataDirString, NULL);
    const char *operation = (*env)->GetStringUTFChars(env, operationString, NULL);
    const char *id = (*env)->GetStringUTFChars(env, idString, NULL);
    const char *extra = (*env)->GetStringUTFChars(env, extraString, NULL);
    const char *slash = strrchr(id, '/');
    char path[PATH_SIZE], target[PATH_SIZE], newId[PATH_SIZE], parent[PATH_SIZE];
    char *text = NULL;
    size_t size = 0;
    FILE *out = open_memstream(&text, &size);
    int ok = 1;
    errno = 0;
    if (!strcmp(operation, "roots")) {
        fprintf(out, "[{\"root_id\":\"%s\",\"document_id\":\"%s\",\"title\":\"Horizon\",\"flags\":%d}]",
                ROOT_ID, ROOT_ID, ROOT_FLAGS);
    } else if (!strcmp(operation, "child")) {
        size_t length = strlen(id);
        fputs(!strncmp(extra, id, length) && extra[length] == '/' ? "true" : "false", out);
    } else if (!to_path(dataDir, id, path)) {
        ok = 0;
    } else if (!strcmp(operation, "document")) {
        fputc('[', out);
        ok = put_row(out, path, id);
        fputc(']', out);
    } else if (!strcmp(operation, "children")) {
        DIR *folder = opendir(path);
        ok = folder != NULL;
        int rows = 0;
        fputc('[', out);
        for (struct dirent *entry; ok && (entry = readdir(folder)) != NULL;) {
            if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
            snprintf(target, sizeof target, "%s/%s", path, entry->d_name);
            snprintf(newId, sizeof newId, "%s/%s", id, entry->d_name);
            long mark = ftell(out);
            if (rows) fputc(',', out);
            if (put_row(out, target, newId)) rows++;
            else fseek(out, mark, SEEK_SET);
        }
        fputc(']', out);
        if (folder) closedir(folder);
    } else if (!strcmp(operation, "path")) {
        /* IDs from extra, or from "horizon" when extra names no parent, down to id */
        const char *start = *extra ? extra : ROOT_ID;
        size_t length = strlen(start);
        ok = access(path, F_OK) == 0 && !strncmp(id, start, length) && (!id[length] || id[length] == '/');
        fputc('[', out);
        for (size_t i = length; ok; i++) {
            if (id[i] != '/' && id[i] != '\0') continue;
            if (i > length) fputc(',', out);
            put_string(out, id, i);
            if (!id[i]) break;
        }
        fputc(']', out);
    } else if (!strcmp(operation, "create") || !strcmp(operation, "mkdir")) {
        free_path(target, path, extra);
        int file = -1;
        ok = operation[0] == 'm' ? mkdir(target, 0770) == 0
                                 : (file = open(target, O_WRONLY | O_CREAT | O_EXCL | O_CLOEXEC, 0660)) >= 0;
        if (file >= 0) close(file);
        snprintf(newId, sizeof newId, "%s%s", id, target + strlen(path));
        put_string(out, newId, strlen(newId));
    } else if (!slash) {
        ok = 0; /* the files directory itself is neither deleted, renamed, copied nor moved */
    } else if (!strcmp(operation, "delete")) {
        ok = nftw(path, remove_entry, 16, FTW_DEPTH | FTW_PHYS) == 0;
    } else if (!strcmp(operation, "rename") || !strcmp(operation, "copy") || !strcmp(operation, "move")) {
        /* rename keeps the folder and takes the name from extra; copy and move keep the name */
        int renaming = !strcmp(operation, "rename");
        snprintf(newId, sizeof newId, "%.*s", (int) (renaming ? (size_t) (slash - id) : strlen(extra)),
                 renaming ? id : extra);
        ok = to_path(dataDir, newId, parent);
        if (ok) {
            free_path(target, parent, renaming ? extra : slash + 1);
            ok = !strcmp(operation, "copy") ? copy_tree(path, target) : rename(path, target) == 0;
            strncat(newId, target + strlen(parent), sizeof newId - strlen(newId) - 1);
            put_string(out, newId, strlen(newId));
        }
    } else {
        ok = 0;
    }
    fclose(out);
    jstring result = NULL;
    if (ok) result = (*env)->NewStringUTF(env, text);
    else throw_not_found(env, id);
    free(text);
    (*env)->ReleaseStringUTFChars(env, dataDirString, dataDir);
    (*env)->ReleaseStringUTFChars(env, operationString, operation);
    (*env)->ReleaseStringUTFChars(env, idString, id);
    (*env)->ReleaseStringUTFChars(env, extraString, extra);
    return result;
}

/* Opens a document in the meaning of ParcelFileDescriptor's modes and returns the raw descriptor. */
JNIEXPORT jint JNICALL Java_dev_horizon_android_HorizonDocumentsProvider_nativeOpen(
    JNIEnv *env, jclass type, jstring dataDirString, jstring idString, jstring modeString) {
    const char *dataDir = (*env)->GetStringUTFChars(env, dataDirString, NULL);
    const char *id = (*env)->GetStringUTFChars(env, idString, NULL);
    const char *mode = (*env)->GetStringUTFChars(env, modeString, NULL);
    int flags = O_RDONLY;
    if (strchr(mode, 'w')) flags = (strchr(mode, 'r') ? O_RDWR : O_WRONLY) | O_CREAT;
    if (strchr(mode, 't') || !strcmp(mode, "w")) flags |= O_TRUNC;
    if (strchr(mode, 'a')) flags |= O_APPEND;
    char path[PATH_SIZE];
    errno = 0;
    int descriptor = to_path(dataDir, id, path) ? open(path, flags | O_CLOEXEC, 0660) : -1;
    if (descriptor < 0) throw_not_found(env, id);
    (*env)->ReleaseStringUTFChars(env, dataDirString, dataDir);
    (*env)->ReleaseStringUTFChars(env, idString, id);
    (*env)->ReleaseStringUTFChars(env, modeString, mode);
    return descriptor;
}
