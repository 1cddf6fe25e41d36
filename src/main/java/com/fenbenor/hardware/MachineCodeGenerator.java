/*
 * Turns collector readings into a 29-character machine code made of five dash-separated groups of
 * five characters. The motherboard, UUID, CPU, disk and MAC values each become one group: the
 * value is salted with a fixed string and its type, hashed with SHA-256, and mapped onto a
 * 32-symbol alphabet. If generate throws, a code of the same shape is built from JVM system
 * properties instead. The same readings always produce the same code.
 */
package com.fenbenor.hardware;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class MachineCodeGenerator {
    
    /**
     * Part of every hashed string, so changing it changes every code already issued.
     */
    private static final String SALT = "BAN_ALL_SALT_2024_SECURE";
    /**
     * Has 32 symbols and omits I, O, 0 and 1.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    
    private final HardwareInfoCollector collector;
    
    public MachineCodeGenerator(HardwareInfoCollector collector) {
        this.collector = collector;
    }
    
    public String generate() {
        try {
            // 收集各部分硬件信息
            Map<String, String> rawData = collectAllInfo();
            
            // 生成各分段机器码
            String segment1 = generateSegment(rawData.get("motherboard"), "motherboard");
            String segment2 = generateSegment(rawData.get("uuid"), "uuid");
            String segment3 = generateSegment(rawData.get("cpu"), "cpu");
            String segment4 = generateSegment(rawData.get("disk"), "disk");
            String segment5 = generateSegment(rawData.get("mac"), "mac");
            
            // 组合成最终的机器码
            return segment1 + "-" + segment2 + "-" + segment3 + "-" + segment4 + "-" + segment5;
            
        } catch (Exception e) {
            return generateFallback();
        }
    }
    
    /**
     * A null or empty value becomes "UNKNOWN_" plus the type, for example "UNKNOWN_disk", which
     * gives a fixed group for that type. Adding the type to the salt makes the same value produce
     * different groups in different slots.
     */
    private String generateSegment(String hardwareInfo, String type) {
        if (hardwareInfo == null || hardwareInfo.isEmpty()) {
            hardwareInfo = "UNKNOWN_" + type;
        }
        
        try {
            // 为每个分段添加特定的盐值
            String salted = hardwareInfo + "|" + SALT + "|" + type;
            String hash = sha256(salted);
            
            // 由hash前5位字符生成该分段
            return formatSegment(hash);
        } catch (Exception e) {
            // "ERROR" is also five characters, so the layout of the code is kept.
            return "ERROR";
        }
    }
    
    /**
     * For each position i from 0 to 4, adds i to the character code of hash character i and takes
     * the result mod 32. A hash starting "A3" gives 65 % 32 = 1, which is 'B', then (51 + 1) % 32
     * = 20, which is 'W'. Since hex has 16 digits, each position can reach at most 16 of the 32
     * symbols.
     */
    private String formatSegment(String hash) {
        // 使用hash的前几位生成5位字符
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < 5; i++) {
            // The i % hash.length() wrap is never reached here, because the hex string is 64
            // characters long.
            int index = (hash.charAt(i % hash.length()) + i) % CHARS.length();
            result.append(CHARS.charAt(index));
        }
        
        return result.toString();
    }
    
    /**
     * Calls each of the eight collector methods exactly once, in this order.
     */
    private Map<String, String> collectAllInfo() {
        Map<String, String> data = new HashMap<>();
        
        data.put("motherboard", collector.getMotherboardSerial());
        data.put("uuid", collector.getSystemUUID());
        data.put("cpu", collector.getCpuInfo());
        data.put("disk", collector.getDiskSerial());
        data.put("mac", collector.getMacAddress());
        data.put("bios", collector.getBiosInfo());
        data.put("fingerprint", collector.getSystemFingerprint());
        data.put("platform", collector.getPlatform());
        
        return data;
    }
    
    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 upper-case hex characters.
     */
    private String sha256(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        return bytesToHex(hash);
    }
    
    /**
     * Masking with 0xff maps negative bytes into 00 to FF, and single digits are padded; byte 0x0A
     * becomes "0A".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString().toUpperCase();
    }
    
    /**
     * Uses the same mapping as formatSegment over 25 positions and inserts a dash before positions
     * 5, 10, 15 and 20.
     */
    private String formatMachineCode(String hash) {
        // 将hash转换为可读的机器码格式
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < 25; i++) {
            if (i > 0 && i % 5 == 0) {
                result.append('-');
            }
            
            // 从哈希值生成字符
            int index = (hash.charAt(i % hash.length()) + i) % CHARS.length();
            result.append(CHARS.charAt(index));
        }
        
        return result.toString();
    }
    
    /**
     * Joins user name, home directory, OS name and architecture with no separators, then appends
     * the salt before hashing.
     */
    private String generateFallback() {
        try {
            // 使用基本的系统信息作为后备
            String fallback = System.getProperty("user.name", "") + 
                            System.getProperty("user.home", "") +
                            System.getProperty("os.name", "") +
                            System.getProperty("os.arch", "");
            
            String hash = sha256(fallback + SALT);
            return formatMachineCode(hash);
        } catch (Exception e) {
            // Returned only when SHA-256 is unavailable; unlike other codes, it does not follow
            // the five-groups-of-five shape.
            return "FALLBACK-ERROR-CODE-GENERATION";
        }
    }
}
