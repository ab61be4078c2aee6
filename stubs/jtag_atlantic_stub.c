/*
 * STAND-IN for the JTAG link library jni_jtagatlantic_wrapper and the board behind it: it plays
 * the link and the flash-programming design on an FPGA board, so that the flash programmer's own
 * code runs end to end without a board. It is not the real library.
 *
 * The board's flash is the file named by the environment variable JTAG_STUB_FLASH: 512 KiB,
 * 8 erase blocks of 64 KiB, created erased (0xFF) when missing. Every change is written to the
 * file at once. The design behind the link speaks the packets of FlashmonProtocolPacket:
 *   start byte 0xAA, command, base (4), offset (4), command set (2), physical and mode byte
 *   widths (1 each), payload size (4), payload; multi-byte fields little-endian.
 * Each reply has the command in lower case, the same header fields, and its own payload. Outside
 * a packet, every byte other than 0xAA is echoed back (the host's low-level synch).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FLASH_SIZE (512 * 1024)
#define BLOCK_SIZE (64 * 1024)
#define HEADER_SIZE 18
#define BUFFER_SIZE 4096
#define EPCS_ID 0x12 /* an EPCS device of 8 sectors of 64 KiB */

static unsigned char flash[FLASH_SIZE];
static int flash_fd = -1;
static char last_error[512] = "";
static int query_mode;

static unsigned char *packet;        /* the packet being received */
static size_t packet_len, packet_cap;
static unsigned char *out;           /* bytes waiting for n_read */
static size_t out_len, out_cap;

static void append(unsigned char **buf, size_t *len, size_t *cap, const unsigned char *bytes, size_t n)
{
   if (*len + n > *cap) {
      *cap = (*len + n) * 2;
      *buf = realloc(*buf, *cap);
   }
   memcpy(*buf + *len, bytes, n);
   *len += n;
}

static unsigned long get_le(const unsigned char *p, int n)
{
   unsigned long v = 0;
   while (n--)
      v = (v << 8) | p[n];
   return v;
}

static void put_le(unsigned char *p, unsigned long v, int n)
{
   for (int i = 0; i < n; i++, v >>= 8)
      p[i] = (unsigned char) v;
}

/* Writes flash[first, first + len) through to the flash file. */
static void save(unsigned long first, unsigned long len)
{
   if (pwrite(flash_fd, flash + first, len, first) != (ssize_t) len)
      perror("jtag stub: flash file write");
}

static void erase_block(unsigned long offset)
{
   if (offset >= FLASH_SIZE)
      return;
   offset -= offset % BLOCK_SIZE;
   memset(flash + offset, 0xFF, BLOCK_SIZE);
   save(offset, BLOCK_SIZE);
}

/* The CFI query table of an x8 device: one region of 8 blocks of 64 KiB. */
static unsigned char cfi_byte(unsigned long offset)
{
   switch (offset) {
   case 0x10: return 'Q';
   case 0x11: return 'R';
   case 0x12: return 'Y';
   case 0x13: return 0x02; /* command set 0x0002 */
   case 0x21: return 10;   /* typical block erase 2^10 ms */
   case 0x25: return 4;    /* maximum is 2^4 times that */
   case 0x2C: return 1;    /* one erase region */
   case 0x2D: return (FLASH_SIZE / BLOCK_SIZE) - 1;
   case 0x30: return BLOCK_SIZE / 256 / 256; /* 0x0100 units of 256 bytes */
   default: return 0;
   }
}

/* The answer of the EPCS device to a pass-through command, in its last byte. */
static void epcs_command(const unsigned char *sent, unsigned long n, unsigned char *reply)
{
   memset(reply, 0, n);
   if (n == 0)
      return;
   switch (sent[0]) {
   case 0xAB: reply[n - 1] = EPCS_ID; break;
   case 0x05: reply[n - 1] = 0; break; /* idle: no write in progress */
   case 0xD8:
      if (n >= 4)
         erase_block(((unsigned long) sent[1] << 16) | (sent[2] << 8) | sent[3]);
      break;
   default: break; /* 0x06 write enable, 0x01 write status: accepted */
   }
}

static void handle_packet(const unsigned char *p)
{
   unsigned char cmd = p[1];
   unsigned long offset = get_le(p + 6, 4);
   unsigned long size = get_le(p + 14, 4);
   const unsigned char *payload = p + HEADER_SIZE;
   unsigned long reply_size = 0;
   unsigned char *reply = NULL;

   switch (cmd) {
   case 'S':
      break;
   case 'B':
      reply_size = 4;
      reply = malloc(4);
      put_le(reply, BUFFER_SIZE, 4);
      break;
   case 'Q':
      query_mode = (offset == 1);
      break;
   case 'R':
      reply_size = size >= 4 ? get_le(payload, 4) : 0;
      reply = malloc(reply_size + 1);
      for (unsigned long i = 0; i < reply_size; i++) {
         unsigned long a = offset + i;
         reply[i] = query_mode ? cfi_byte(a) : (a < FLASH_SIZE ? flash[a] : 0xFF);
      }
      break;
   case 'W':
      for (unsigned long i = 0; i < size && offset + i < FLASH_SIZE; i++)
         flash[offset + i] &= payload[i]; /* NOR flash: bits only go from 1 to 0 */
      if (offset < FLASH_SIZE)
         save(offset, (offset + size > FLASH_SIZE) ? FLASH_SIZE - offset : size);
      break;
   case 'E':
      erase_block(offset);
      break;
   case 'X':
      reply_size = size;
      reply = malloc(size + 1);
      epcs_command(payload, size, reply);
      break;
   default:
      cmd = 'N'; /* answered as 'n': not acknowledged */
      break;
   }

   unsigned char header[HEADER_SIZE];
   memcpy(header, p, 14);
   header[1] = cmd | 0x20;
   put_le(header + 14, reply_size, 4);
   append(&out, &out_len, &out_cap, header, HEADER_SIZE);
   if (reply_size)
      append(&out, &out_len, &out_cap, reply, reply_size);
   free(reply);
}

static void accept_byte(unsigned char b)
{
   if (packet_len == 0 && b != 0xAA) {
      append(&out, &out_len, &out_cap, &b, 1); /* echo outside a packet */
      return;
   }
   append(&packet, &packet_len, &packet_cap, &b, 1);
   if (packet_len >= HEADER_SIZE && packet_len == HEADER_SIZE + get_le(packet + 14, 4)) {
      handle_packet(packet);
      packet_len = 0;
   }
}

JNIEXPORT jint JNICALL Java_com_torrazo_jnijtagatlantic_JtagAtlanticConnection_n_1open(
   JNIEnv *env, jobject self, jstring hardware, jint device, jint instance)
{
   const char *path = getenv("JTAG_STUB_FLASH");
   if (path == NULL || *path == '\0') {
      snprintf(last_error, sizeof last_error, "No board: JTAG_STUB_FLASH names no flash file");
      return 0;
   }
   if (flash_fd >= 0)
      close(flash_fd);
   flash_fd = open(path, O_RDWR | O_CREAT, 0644);
   if (flash_fd < 0) {
      snprintf(last_error, sizeof last_error, "No board: cannot open %s: %s", path, strerror(errno));
      return 0;
   }
   memset(flash, 0xFF, FLASH_SIZE);
   ssize_t got = pread(flash_fd, flash, FLASH_SIZE, 0);
   if (got < FLASH_SIZE)
      save(got > 0 ? got : 0, FLASH_SIZE - (got > 0 ? got : 0));
   packet_len = out_len = 0;
   query_mode = 0;
   return 1;
}

JNIEXPORT jstring JNICALL Java_com_torrazo_jnijtagatlantic_JtagAtlanticConnection_n_1get_1last_1open_1error(
   JNIEnv *env, jobject self)
{
   return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT void JNICALL Java_com_torrazo_jnijtagatlantic_JtagAtlanticConnection_n_1close(
   JNIEnv *env, jobject self, jint link)
{
   if (flash_fd >= 0)
      close(flash_fd);
   flash_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_torrazo_jnijtagatlantic_JtagAtlanticConnection_n_1write(
   JNIEnv *env, jobject self, jint link, jbyteArray data)
{
   jsize n = (*env)->GetArrayLength(env, data);
   jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
   for (jsize i = 0; i < n; i++)
      accept_byte((unsigned char) bytes[i]);
   (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
   return n;
}

JNIEXPORT jint JNICALL Java_com_torrazo_jnijtagatlantic_JtagAtlanticConnection_n_1read(
   JNIEnv *env, jobject self, jint link, jbyteArray data)
{
   jsize n = (*env)->GetArrayLength(env, data);
   if ((size_t) n > out_len)
      n = (jsize) out_len;
   (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) out);
   memmove(out, out + n, out_len - n);
   out_len -= n;
   return n;
}
