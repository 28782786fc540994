// ShopServer: a stand-in replacement for the shop's back-end API (iPOS Lite), which can't be had here, written from what the app's callers send and read.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;

/**
 * Serves the app's API under {@value #API} on 127.0.0.1: stores, employees, categories, items with
 * images, payment methods and sales kept in memory, starting from a JSON data file. Every answer is
 * HTTP 200 JSON with a "status" string where the callers read one (Volley sends other codes to its
 * error path). Run: {@code java stubs/backend/ShopServer.java [port] [dataFile]}.
 */
public class ShopServer {
    /** Path of every endpoint; direktori = http://127.0.0.1:port + API. Also where logintoko lives. */
    public static final String API = "/iposlite/index.php/api/";
    static final String IMAGES = "/images/";
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter WAKTU = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Set<String> WITH_TOKEN = new HashSet<>(Arrays.asList("listitem", "tambahdelitem", "edititem", "listpegawai",
            "tambahdelpegawai", "editpegawai", "listkategori", "tambahdelkategori", "editkategori",
            "metodepembayaran", "transaksi", "listtransaksi", "searchtransaksi", "edittransaksi", "sendmail",
            "laporantransaksi", "laporanpembayaran"));

    static class Toko { String id, nama, email, password, noTlp; }
    static class Pegawai { String id, idToko, nama, username, password, previllege; }
    static class Kategori { String id, idToko, nama; }
    static class Item { String id, idToko, idKategori, nama, image; long harga; boolean fav; }
    static class Line { String id, nama; long harga, jumlah, subtotal; }
    static class Bayar { String metode; long jumlah; }
    static class Sale {
        String id, idToko, idPegawai, kode, waktu, namaPegawai, status = "Sukses";
        long diskon;
        List<Line> lines = new ArrayList<>();
        List<Bayar> bayar = new ArrayList<>();
        long subtotal() { return lines.stream().mapToLong(l -> l.subtotal).sum(); }
        long dibayar() { return bayar.stream().mapToLong(b -> b.jumlah).sum(); }
        String tanggal() { return waktu.substring(0, 10); }
    }

    final Path mailDir;
    final Map<String, Toko> toko = new LinkedHashMap<>();
    final Map<String, Pegawai> pegawai = new LinkedHashMap<>();
    final Map<String, Kategori> kategori = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Sale> sales = new LinkedHashMap<>();
    final List<String> metode = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>(); // token -> id_pegawai
    final List<Map<String, String>> mails = new ArrayList<>();
    long nextId = 1, imageVersion;
    HttpServer http;

    /** Loads the data file; sendmail writes next to it unless -Dshopserver.mail.dir is set. */
    public ShopServer(Path dataFile) throws IOException {
        this(dataFile, Paths.get(System.getProperty("shopserver.mail.dir",
                String.valueOf(dataFile.toAbsolutePath().getParent()))));
    }

    public ShopServer(Path dataFile, Path mailDir) throws IOException {
        this.mailDir = mailDir;
        Map<?, ?> d = (Map<?, ?>) new Json(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).value();
        for (Map<?, ?> m : rows(d.get("toko"))) {
            Toko t = new Toko();
            t.id = s(m, "id_toko"); t.nama = s(m, "nama_toko"); t.email = s(m, "email");
            t.password = s(m, "password"); t.noTlp = s(m, "no_tlp");
            toko.put(t.id, t);
        }
        for (Map<?, ?> m : rows(d.get("pegawai"))) {
            Pegawai p = new Pegawai();
            p.id = s(m, "id_pegawai"); p.idToko = s(m, "id_toko"); p.nama = s(m, "nama_pegawai");
            p.username = s(m, "username"); p.password = s(m, "password"); p.previllege = s(m, "previllege");
            pegawai.put(p.id, p);
        }
        for (Map<?, ?> m : rows(d.get("metode_pembayaran"))) metode.add(s(m, "nama_metode"));
        for (String id : union(toko.keySet(), pegawai.keySet())) {
            try { nextId = Math.max(nextId, Long.parseLong(id) + 1); } catch (NumberFormatException ignored) { }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ShopServer server = new ShopServer(Paths.get(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        server.start(port);
        System.out.println("ShopServer listening, direktori " + server.direktori());
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port (see {@link #port()}). */
    public ShopServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The value logintoko returns as direktori: this server's API address, ending in "/". */
    public String direktori() { return "http://127.0.0.1:" + port() + API; }

    /** Every sendmail request received so far, as its form fields plus "received_at". */
    public synchronized List<Map<String, String>> sentMails() { return new ArrayList<>(mails); }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            String type = JSON_TYPE;
            int code = 200;
            synchronized (this) {
                Object reply = null;
                if (path.startsWith(IMAGES) && images.containsKey(path.substring(IMAGES.length()))) {
                    body = images.get(path.substring(IMAGES.length()));
                    type = "image/jpeg";
                } else {
                    if (path.startsWith(API)) {
                        Map<String, String> p = new HashMap<>();
                        form(ex.getRequestURI().getRawQuery(), p);
                        form(read(ex.getRequestBody()), p);
                        reply = route(path.substring(API.length()), p, ex.getRequestHeaders().getFirst("Auth"));
                    }
                    if (reply == null) {
                        code = 404;
                        reply = fail("Tidak ditemukan");
                    }
                    body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(code, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    /** Adds the fields of a query string or x-www-form-urlencoded body (keys like nama_item[0]). */
    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    Object route(String name, Map<String, String> p, String auth) {
        if (name.equals("logintoko")) return loginToko(p);
        if (name.equals("loginpegawai")) return loginPegawai(p);
        if (!WITH_TOKEN.contains(name)) return null;
        // Most callers send the token in the Auth header; the sale, sale-detail and void requests send form field token.
        String id = tokens.get(auth != null ? auth : p.get("token"));
        Pegawai me = id == null ? null : pegawai.get(id);
        if (me == null) return reply("Invalid Token", "Invalid Token");
        switch (name) {
            case "listitem": return listItem(me);
            case "tambahdelitem": return p.containsKey("nama_item") ? saveItem(me, false, p) : deleteItem(me, p);
            case "edititem": return p.containsKey("nama_item") || !p.containsKey("status_favorit")
                    ? saveItem(me, true, p) : favorit(me, p);
            case "listkategori": return listKategori(me);
            case "tambahdelkategori": return p.containsKey("nama_kategori") ? saveKategori(me, false, p) : deleteKategori(me, p);
            case "editkategori": return saveKategori(me, true, p);
            case "listpegawai": return listPegawai(me);
            case "tambahdelpegawai": return p.containsKey("username") ? savePegawai(me, false, p) : deletePegawai(me, p);
            case "editpegawai": return savePegawai(me, true, p);
            case "metodepembayaran": return listMetode();
            case "transaksi": return p.containsKey("id_transaksi") && !p.containsKey("kode_transaksi")
                    ? readSale(me, p) : saveSale(me, p);
            case "listtransaksi": return listSales(me, p);
            case "searchtransaksi": return searchSales(me, p);
            case "edittransaksi": return voidSale(me, p);
            case "sendmail": return sendMail(p);
            case "laporantransaksi": return reportSales(me, p);
            default: return reportPayments(me, p);
        }
    }

    // ---------------------------------------------------------------- logins

    Object loginToko(Map<String, String> p) {
        Toko t = toko.values().stream().filter(x -> x.email.equalsIgnoreCase(p.getOrDefault("email", "")))
                .findFirst().orElse(null);
        if (t == null) return reply("failed", "Email tidak terdaftar");
        if (!t.password.equals(p.get("password"))) return reply("failed", "Password salah");
        return obj("status", "success", "id_toko", t.id, "nama_toko", t.nama, "email", t.email,
                "no_tlp", t.noTlp, "direktori", direktori());
    }

    /** Looks the username up across all stores; the app itself checks the returned id_toko against its own. */
    Object loginPegawai(Map<String, String> p) {
        Pegawai e = byUsername(p.getOrDefault("username", ""));
        if (e == null) return reply("failed", "Username tidak terdaftar");
        if (!e.password.equals(p.get("password"))) return reply("failed", "Password salah");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, e.id);
        return obj("status", "success", "token", token, "nama", e.nama, "previllege", e.previllege,
                "id_toko", e.idToko, "id_pegawai", e.id);
    }

    Pegawai byUsername(String username) {
        return pegawai.values().stream().filter(e -> e.username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- items and categories

    Object listItem(Pegawai me) {
        List<Object> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (!i.idToko.equals(me.idToko)) continue;
            out.add(obj("id_item", i.id, "nama_item", i.nama, "id_kategori", i.idKategori, "harga", String.valueOf(i.harga),
                    "image", i.image == null ? null : "http://127.0.0.1:" + port() + IMAGES + i.image,
                    "status_favorit", i.fav ? "fav" : "non_fav"));
        }
        return out;
    }

    /** Adds or edits (id_item) an item; an "image" field (data URI, base64) replaces the picture. */
    Object saveItem(Pegawai me, boolean edit, Map<String, String> p) {
        Item old = edit ? own(items, p.get("id_item"), me, x -> x.idToko) : null;
        if (edit && old == null) return reply("failed", "Item tidak ditemukan");
        String nama = p.getOrDefault("nama_item", "").trim();
        Long harga = number(p.get("harga"));
        if (nama.isEmpty() || harga == null || own(kategori, p.get("id_kategori"), me, k -> k.idToko) == null)
            return reply("failed", "Data item tidak lengkap");
        for (Item i : items.values())
            if (i != old && i.idToko.equals(me.idToko) && i.nama.equalsIgnoreCase(nama)) return reply("nama item sudah ada", "Nama item sudah ada");
        byte[] picture = null;
        if (p.get("image") != null && !p.get("image").trim().isEmpty()) {
            String b64 = p.get("image");
            try {
                picture = Base64.getMimeDecoder().decode(b64.substring(b64.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                return reply("failed", "Gambar tidak valid");
            }
        }
        Item i = old != null ? old : new Item();
        if (old == null) {
            i.id = newId();
            i.idToko = me.idToko;
            items.put(i.id, i);
        }
        i.nama = nama;
        i.harga = harga;
        i.idKategori = p.get("id_kategori");
        if (picture != null) {
            if (i.image != null) images.remove(i.image);
            i.image = "item-" + i.id + "-" + (++imageVersion) + ".jpg"; // a new name each time, so no cache shows the old one
            images.put(i.image, picture);
        }
        return reply("success", old == null ? "Item berhasil ditambahkan" : "Item berhasil diubah");
    }

    Object deleteItem(Pegawai me, Map<String, String> p) {
        Item i = own(items, p.get("id_item"), me, x -> x.idToko);
        if (i == null) return reply("failed", "Item tidak ditemukan");
        items.remove(i.id);
        if (i.image != null) images.remove(i.image);
        return reply("success", "Item berhasil dihapus");
    }

    Object favorit(Pegawai me, Map<String, String> p) {
        Item i = own(items, p.get("id_item"), me, x -> x.idToko);
        String fav = p.get("status_favorit");
        if (i == null || !(fav.equals("fav") || fav.equals("non_fav"))) return reply("failed", "Item tidak ditemukan");
        i.fav = fav.equals("fav");
        return reply("success", "Status favorit diubah");
    }

    Object listKategori(Pegawai me) {
        List<Object> out = new ArrayList<>();
        for (Kategori k : kategori.values())
            if (k.idToko.equals(me.idToko)) out.add(obj("id_kategori", k.id, "nama_kategori", k.nama, "id_toko", k.idToko));
        return out;
    }

    Object saveKategori(Pegawai me, boolean edit, Map<String, String> p) {
        Kategori old = edit ? own(kategori, p.get("id_kategori"), me, x -> x.idToko) : null;
        String nama = p.getOrDefault("nama_kategori", "").trim();
        if (nama.isEmpty() || (edit && old == null)) return reply("failed", "Kategori tidak ditemukan");
        for (Kategori k : kategori.values())
            if (k != old && k.idToko.equals(me.idToko) && k.nama.equalsIgnoreCase(nama)) return reply("nama kategori sudah ada", "Nama kategori sudah ada");
        Kategori k = old != null ? old : new Kategori();
        if (old == null) {
            k.id = newId();
            k.idToko = me.idToko;
            kategori.put(k.id, k);
        }
        k.nama = nama;
        return reply("success", old == null ? "Kategori berhasil ditambahkan" : "Kategori berhasil diubah");
    }

    Object deleteKategori(Pegawai me, Map<String, String> p) {
        Kategori k = own(kategori, p.get("id_kategori"), me, x -> x.idToko);
        if (k == null) return reply("failed", "Kategori tidak ditemukan");
        kategori.remove(k.id);
        return reply("success", "Kategori berhasil dihapus");
    }

    // ---------------------------------------------------------------- employees and payment methods

    Object listPegawai(Pegawai me) {
        List<Object> out = new ArrayList<>();
        for (Pegawai e : pegawai.values())
            if (e.idToko.equals(me.idToko))
                out.add(obj("id_pegawai", e.id, "username", e.username, "nama_pegawai", e.nama, "previllege", e.previllege));
        return out;
    }

    /** Adds (nama_pegawai, previllege, username, password) or edits (id_pegawai, nama_pegawai, username). */
    Object savePegawai(Pegawai me, boolean edit, Map<String, String> p) {
        Pegawai old = edit ? own(pegawai, p.get("id_pegawai"), me, x -> x.idToko) : null;
        String nama = p.getOrDefault("nama_pegawai", "").trim(), username = p.getOrDefault("username", "").trim();
        if (nama.isEmpty() || username.isEmpty() || (edit && old == null) || (!edit
                && (p.getOrDefault("password", "").isEmpty() || p.getOrDefault("previllege", "").isEmpty())))
            return reply("failed", "Data pegawai tidak lengkap");
        Pegawai same = byUsername(username);
        if (same != null && same != old) return reply("username sudah ada", "Username sudah ada");
        Pegawai e = old != null ? old : new Pegawai();
        if (old == null) {
            e.id = newId();
            e.idToko = me.idToko;
            e.password = p.get("password");
            e.previllege = p.get("previllege");
            pegawai.put(e.id, e);
        }
        e.nama = nama;
        e.username = username;
        return reply("success", old == null ? "Pegawai berhasil ditambahkan" : "Pegawai berhasil diubah");
    }

    Object deletePegawai(Pegawai me, Map<String, String> p) {
        Pegawai e = own(pegawai, p.get("id_pegawai"), me, x -> x.idToko);
        if (e == null) return reply("failed", "Pegawai tidak ditemukan");
        pegawai.remove(e.id);
        tokens.values().removeIf(e.id::equals);
        return reply("success", "Pegawai berhasil dihapus");
    }

    Object listMetode() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < metode.size(); i++) out.add(obj("id_metode", String.valueOf(i + 1), "nama_metode", metode.get(i)));
        return out;
    }

    // ---------------------------------------------------------------- sales

    /**
     * Saves a sale, or updates the one with the same kode_transaksi in this store (a re-send). Takes
     * waktu_transaksi (or waktu, as MainActivity sends it), nama_pegawai, diskon, status_transaksi and
     * optional rows nama_item[i]/harga[i]/jumlah[i]/subtotal[i] and metode_pembayaran[j]/jumlah_dibayar[j].
     */
    Object saveSale(Pegawai me, Map<String, String> p) {
        String kode = p.getOrDefault("kode_transaksi", "").trim();
        if (kode.isEmpty()) return reply("failed", "Kode transaksi kosong");
        String waktu = p.getOrDefault("waktu_transaksi", p.get("waktu"));
        if (waktu != null && !waktu.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*"))
            return reply("failed", "Waktu transaksi tidak valid");
        Sale s = sales.values().stream().filter(x -> x.idToko.equals(me.idToko) && x.kode.equals(kode)).findFirst().orElse(null);
        if (s == null) {
            s = new Sale();
            s.id = newId();
            s.idToko = me.idToko;
            s.idPegawai = me.id;
            s.kode = kode;
            s.waktu = LocalDateTime.now().format(WAKTU);
            sales.put(s.id, s);
        }
        if (waktu != null) s.waktu = waktu.substring(0, 19);
        s.namaPegawai = p.getOrDefault("nama_pegawai", me.nama);
        s.diskon = Optional.ofNullable(number(p.get("diskon"))).orElse(0L);
        if ("Void".equalsIgnoreCase(p.get("status_transaksi"))) s.status = "Void";
        List<Line> lines = new ArrayList<>();
        for (int i = 0; p.containsKey("nama_item[" + i + "]"); i++) {
            Line l = new Line();
            l.id = newId();
            l.nama = p.get("nama_item[" + i + "]");
            l.harga = Optional.ofNullable(number(p.get("harga[" + i + "]"))).orElse(0L);
            l.jumlah = Optional.ofNullable(number(p.get("jumlah[" + i + "]"))).orElse(1L);
            l.subtotal = Optional.ofNullable(number(p.get("subtotal[" + i + "]"))).orElse(l.harga * l.jumlah);
            lines.add(l);
        }
        List<Bayar> bayar = new ArrayList<>();
        for (int i = 0; p.containsKey("metode_pembayaran[" + i + "]"); i++) {
            Bayar b = new Bayar();
            b.metode = p.get("metode_pembayaran[" + i + "]");
            b.jumlah = Optional.ofNullable(number(p.get("jumlah_dibayar[" + i + "]"))).orElse(0L);
            bayar.add(b);
        }
        if (!lines.isEmpty()) s.lines = lines; // a re-send without rows keeps the rows already stored
        if (!bayar.isEmpty()) s.bayar = bayar;
        return obj("status", "success", "message", "Transaksi berhasil disimpan", "id_transaksi", s.id);
    }

    Object readSale(Pegawai me, Map<String, String> p) {
        Sale s = own(sales, p.get("id_transaksi"), me, x -> x.idToko);
        if (s == null) return reply("failed", "Transaksi tidak ditemukan");
        List<Object> pesanan = new ArrayList<>(), pembayaran = new ArrayList<>();
        for (Line l : s.lines)
            pesanan.add(obj("id_details_transaksi", l.id, "id_transaksi", s.id, "nama_item", l.nama,
                    "harga", String.valueOf(l.harga), "jumlah", l.jumlah, "subtotal", l.subtotal));
        for (Bayar b : s.bayar)
            pembayaran.add(obj("metode_pembayaran", b.metode, "jumlah_dibayar", String.valueOf(b.jumlah)));
        return obj("status", "success", "pesanan", pesanan, "pembayaran", pembayaran);
    }

    /** Newest first, PAGE_SIZE a page (page=1 first), status=Void for voided sales only. */
    Object listSales(Pegawai me, Map<String, String> p) {
        String status = p.getOrDefault("status", "");
        List<Sale> found = storeSales(me.idToko, s -> status.isEmpty() || s.status.equalsIgnoreCase(status));
        long page = Math.max(1, Optional.ofNullable(number(p.get("page"))).orElse(1L));
        int from = (int) Math.min(found.size(), (page - 1) * PAGE_SIZE);
        return saleRows(found.subList(from, Math.min(found.size(), from + PAGE_SIZE)), found);
    }

    Object searchSales(Pegawai me, Map<String, String> p) {
        String kode = p.getOrDefault("kode_transaksi", "").trim().toLowerCase(Locale.ROOT);
        List<Sale> found = storeSales(me.idToko, s -> s.kode.toLowerCase(Locale.ROOT).contains(kode));
        return saleRows(found, found);
    }

    List<Sale> storeSales(String idToko, Function<Sale, Boolean> keep) {
        List<Sale> out = new ArrayList<>();
        for (Sale s : sales.values()) if (s.idToko.equals(idToko) && keep.apply(s)) out.add(s);
        out.sort(Comparator.comparing((Sale s) -> s.waktu).thenComparing(s -> Long.parseLong(s.id)).reversed());
        return out;
    }

    /** jml = how many of the listed sales fall on that row's date (shown as "<jml> Transaksi"). */
    Object saleRows(List<Sale> rows, List<Sale> all) {
        List<Object> out = new ArrayList<>();
        for (Sale s : rows) {
            Toko t = toko.get(s.idToko);
            long jml = all.stream().filter(x -> x.tanggal().equals(s.tanggal())).count();
            out.add(obj("waktu_transaksi", s.waktu, "id_transaksi", s.id, "kode_transaksi_device", s.kode,
                    "nama_pegawai", s.namaPegawai, "diskon", String.valueOf(s.diskon), "status_transaksi", s.status,
                    "nama_toko", t.nama, "no_tlp", t.noTlp, "email", t.email, "subtotal", String.valueOf(s.subtotal()),
                    "jam", s.waktu.substring(11, 16), "jml", String.valueOf(jml)));
        }
        return out;
    }

    Object voidSale(Pegawai me, Map<String, String> p) {
        Sale s = own(sales, p.get("id_transaksi"), me, x -> x.idToko);
        if (s == null) return reply("failed", "Transaksi tidak ditemukan");
        s.status = "Void";
        return reply("success", "Transaksi berhasil dibatalkan");
    }

    // ---------------------------------------------------------------- sendmail

    /** Keeps the receipt it was asked to e-mail (in memory and appended to sendmail.jsonl); sends nothing. */
    Object sendMail(Map<String, String> p) {
        if (p.getOrDefault("email", "").trim().isEmpty()) return reply("failed", "Email penerima kosong");
        Map<String, String> mail = new TreeMap<>(p);
        mail.remove("token");
        mail.put("received_at", LocalDateTime.now().format(WAKTU));
        try {
            Files.createDirectories(mailDir);
            Files.write(mailDir.resolve("sendmail.jsonl"), (Json.write(mail) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            return reply("failed", "Struk gagal disimpan");
        }
        mails.add(mail);
        return reply("success", "Struk berhasil dikirim");
    }

    // ---------------------------------------------------------------- reports

    /** Non-void sales of id_toko (default: the caller's store) between start_date and end_date, optionally of id_pegawai (0 = all). */
    List<Sale> reportSales(Pegawai me, Map<String, String> p, List<Sale> into) {
        String start = p.getOrDefault("start_date", ""), end = p.getOrDefault("end_date", "9999-12-31");
        String idToko = p.getOrDefault("id_toko", me.idToko), idPegawai = p.getOrDefault("id_pegawai", "0");
        into.addAll(storeSales(idToko, s -> !s.status.equals("Void") && s.tanggal().compareTo(start) >= 0
                && s.tanggal().compareTo(end) <= 0 && (idPegawai.isEmpty() || idPegawai.equals("0") || s.idPegawai.equals(idPegawai))));
        Collections.reverse(into);
        return into;
    }

    Object reportSales(Pegawai me, Map<String, String> p) {
        List<Sale> found = reportSales(me, p, new ArrayList<>());
        Map<String, long[]> perItem = new TreeMap<>(), perDay = new LinkedHashMap<>(), perDayItem = new LinkedHashMap<>();
        Map<String, Sale> dayOwner = new HashMap<>();
        long qty = 0, total = 0, diskon = 0;
        for (Sale s : found) {
            String day = s.tanggal() + "\n" + s.idPegawai;
            dayOwner.putIfAbsent(day, s);
            add(perDay, day, s.subtotal(), s.diskon);
            total += s.subtotal();
            diskon += s.diskon;
            for (Line l : s.lines) {
                qty += l.jumlah;
                add(perItem, l.nama, l.jumlah, l.subtotal);
                add(perDayItem, day + "\n" + l.nama, l.jumlah, l.subtotal);
            }
        }
        List<Object> itemTotal = new ArrayList<>(), detailTotal = new ArrayList<>(), detailItem = new ArrayList<>();
        perItem.forEach((nama, v) -> itemTotal.add(obj("nama_item", nama, "jumlah", v[0], "subtotal", v[1])));
        perDay.forEach((day, v) -> detailTotal.add(obj("waktu_transaksi", day.split("\n")[0], "id_pegawai",
                dayOwner.get(day).idPegawai, "nama_pegawai", dayOwner.get(day).namaPegawai, "total", v[0], "diskon", v[1])));
        perDayItem.forEach((key, v) -> {
            String[] k = key.split("\n", 3);
            detailItem.add(obj("waktu_transaksi", k[0], "id_pegawai", k[1], "nama_item", k[2], "jumlah", v[0], "subtotal", v[1]));
        });
        boolean none = found.isEmpty(); // "jumlah": null tells the app there is no data
        return obj("total", obj("jumlah", none ? null : qty, "total", none ? null : total, "diskon", none ? null : diskon),
                "item_total", itemTotal, "detailTotal", detailTotal, "detailItem", detailItem);
    }

    Object reportPayments(Pegawai me, Map<String, String> p) {
        List<Sale> found = reportSales(me, p, new ArrayList<>());
        Map<String, long[]> perMetode = new TreeMap<>(), perDay = new LinkedHashMap<>(), perDayMetode = new LinkedHashMap<>();
        Map<String, Sale> dayOwner = new HashMap<>();
        long total = 0, diskon = 0, dibayar = 0;
        for (Sale s : found) {
            String day = s.tanggal() + "\n" + s.idPegawai;
            dayOwner.putIfAbsent(day, s);
            add(perDay, day, s.subtotal(), s.diskon, s.dibayar());
            total += s.subtotal();
            diskon += s.diskon;
            dibayar += s.dibayar();
            for (Bayar b : s.bayar) {
                add(perMetode, b.metode, b.jumlah);
                add(perDayMetode, day + "\n" + b.metode, b.jumlah);
            }
        }
        List<Object> totalItem = new ArrayList<>(), detailTotal = new ArrayList<>(), detailItem = new ArrayList<>();
        perMetode.forEach((m, v) -> totalItem.add(obj("metode_pembayaran", m, "total_dibayar", v[0])));
        perDay.forEach((day, v) -> detailTotal.add(obj("waktu_transaksi", day.split("\n")[0], "id_pegawai",
                dayOwner.get(day).idPegawai, "nama_pegawai", dayOwner.get(day).namaPegawai,
                "total", v[0], "diskon", v[1], "jumlah_dibayar", v[2])));
        perDayMetode.forEach((key, v) -> {
            String[] k = key.split("\n", 3);
            detailItem.add(obj("waktu_transaksi", k[0], "id_pegawai", k[1], "metode_pembayaran", k[2], "total", v[0]));
        });
        boolean none = found.isEmpty(); // "total": null tells the app there is no data
        return obj("total", obj("total", none ? null : total, "diskon", none ? null : diskon, "jumlah_dibayar", none ? null : dibayar),
                "total_item", totalItem, "detail_total_tagihan", detailTotal, "detail_item", detailItem);
    }

    static void add(Map<String, long[]> sums, String key, long... values) {
        long[] v = sums.computeIfAbsent(key, k -> new long[values.length]);
        for (int i = 0; i < values.length; i++) v[i] += values[i];
    }

    // ---------------------------------------------------------------- helpers

    String newId() { return String.valueOf(nextId++); }

    /** The record with this id if it belongs to the caller's store, else null. */
    static <T> T own(Map<String, T> all, String id, Pegawai me, Function<T, String> idToko) {
        T t = id == null ? null : all.get(id.trim());
        return t != null && idToko.apply(t).equals(me.idToko) ? t : null;
    }

    /** Whole number from form text such as "15000" or "15000.0"; null when absent or not a number. */
    static Long number(String text) {
        try {
            return text == null ? null : Math.round(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> reply(String status, String message) { return obj("status", status, "message", message); }

    static Map<String, Object> fail(String message) { return reply("failed", message); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Map<?, ?>> rows(Object list) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (list instanceof List) for (Object o : (List<?>) list) out.add((Map<?, ?>) o);
        return out;
    }

    static String s(Map<?, ?> m, String key) { return m.get(key) == null ? "" : String.valueOf(m.get(key)); }

    static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> u = new HashSet<>(a);
        u.addAll(b);
        return u;
    }

    /** Just enough JSON: reads the data file, writes maps, lists, strings, numbers, booleans and null. */
    static class Json {
        final String text;
        int pos;

        Json(String text) { this.text = text; }

        Object value() {
            skip();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                pos++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip();
                    pos++; // ':'
                    m.put(k, value());
                    if (skip() == ',') pos++;
                }
                pos++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                pos++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') pos++;
                }
                pos++;
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else if ("nrtbf".indexOf(ch) >= 0) ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) pos++;
            String word = text.substring(start, pos);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(text.charAt(pos))) pos++;
            return text.charAt(pos);
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (o instanceof Collection) {
                sb.append('[');
                String sep = "";
                for (Object v : (Collection<?>) o) {
                    sb.append(sep);
                    write(v, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(o); // numbers, booleans, null
            }
        }
    }
}
