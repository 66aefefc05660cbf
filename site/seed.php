<?php
// Seeds the local BOX TV site once: WordPress installed, pretty permalinks, categories (one named
// Култура), the tag with id 609, and posts with markup, distinct dates and featured images.
$_SERVER['HTTP_HOST'] = 'news-portal.example';
define('WP_INSTALLING', true);
require '/usr/share/wordpress/wp-load.php';
function wp_new_blog_notification() {} // no mail server here
require_once ABSPATH . 'wp-admin/includes/upgrade.php';
require_once ABSPATH . 'wp-admin/includes/image.php';
if (is_blog_installed()) exit;
wp_install('BOX TV', 'admin', 'admin@news-portal.example', true, '', wp_generate_password());
wp_delete_post(1, true);
update_option('permalink_structure', '/%postname%/');
flush_rewrite_rules();
kses_remove_filters();
$wpdb->query("ALTER TABLE {$wpdb->terms} AUTO_INCREMENT = 609");
$five = wp_insert_term('BOX 5', 'post_tag')['term_id'];
$culture = wp_insert_term('Култура', 'category')['term_id'];
$news = wp_insert_term('Новини', 'category')['term_id'];
$posts = [
    ['Програма за седмицата', '<p>Вижте <em>какво предстои</em> в ефира.</p>', $news, [], null],
    ['Концерт на открито', '<p>Вход <b>свободен</b> за всички.</p>', $news, [], [40, 90, 160]],
    ['Изложба на млади художници', '<p>Картини и <a href="https://news-portal.example/">скулптури</a>.</p>', $culture, [$five], [170, 60, 40]],
    ['Новият сезон започва', '<p>Първият епизод е в понеделник.</p><script>alert("скрипт")</script><img src="https://news-portal.example/a.png" alt="снимка"><p>Очаквайте ни.</p>', $news, [], [30, 120, 70]],
];
foreach ($posts as $index => [$title, $content, $category, $tags, $rgb]) {
    $id = wp_insert_post(['post_title' => $title, 'post_content' => $content, 'post_status' => 'publish',
        'post_date' => gmdate('Y-m-d H:i:s', time() - 3600 * (count($posts) - $index)),
        'post_category' => [$category], 'tags_input' => $tags]);
    if (!$rgb) continue;
    $file = wp_upload_dir()['path'] . "/cover-$id.png";
    $image = imagecreatetruecolor(1200, 675);
    imagefill($image, 0, 0, imagecolorallocate($image, ...$rgb));
    imagepng($image, $file);
    $media = wp_insert_attachment(['post_mime_type' => 'image/png', 'post_title' => $title, 'post_status' => 'inherit'], $file, $id);
    wp_update_attachment_metadata($media, wp_generate_attachment_metadata($media, $file));
    set_post_thumbnail($id, $media);
}
