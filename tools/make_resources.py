#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (run from the project root).

Art is blank: every image is one flat colour in the size the code draws. Sounds are silent. The
data streams follow the layouts their readers expect (big-endian, as DataInputStream reads them);
text holds the plainest content that makes each screen work.
"""
import math, os, struct, zlib

OUT = os.path.join('src', 'main', 'resources')
HERE = os.path.dirname(os.path.abspath(__file__))


def png(w, h, rgb, cells=1):
    # a strip of cells gets one flat colour per cell, so front, back and disabled bodies differ
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    line = b''.join(bytes(rgb if x * cells // w == 0 else colour(x * cells // w + 90)) for x in range(w))
    rows = b''.join(b'\0' + line for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def colour(n):
    return ((n * 67 + 120) % 200 + 40, (n * 139 + 60) % 200 + 40, (n * 29 + 180) % 200 + 40)


def images(sizes):
    return [png(*size[:2], colour(i), *size[2:]) for i, size in enumerate(sizes)]


def text(lines):
    out = struct.pack('>H', len(lines))
    for line in lines:
        data = line.encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    return out


def bank(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        for e in entries:
            f.write(struct.pack('>i', len(e)) + e)


def midi():
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'


def wav():
    pcm = b'\x80' * 80
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


# --- KlondikeBoard.loadTables: row offsets, then 8 avatars x 11 frames of (x end, x offset, state tag).
# Frame 0 is a sentinel (x 0, tag -1); frames 1-10 are 40 px wide and tagged with states 0-5.
STRIP_H = 60
TAGS = [0, 0, 1, 1, 2, 2, 3, 4, 5, 5]


def avatar_tables():
    out = struct.pack('>8b', *[STRIP_H] * 8)
    for a in range(8):
        out += struct.pack('>hbb', 0, 0, -1)
        for f in range(1, 11):
            out += struct.pack('>hbb', f * 40, 0, TAGS[f - 1])
    return out


# --- The fan table: value and the patterns each one excludes, rows 1-80.
FANS = [
    ('大四喜', 88, [38, 48, 60, 61, 73]), ('大三元', 88, [54, 59]), ('绿一色', 88, [49]),
    ('九莲宝灯', 88, [22, 62, 73, 76]), ('四杠', 88, [17, 48, 53, 57, 66, 67, 74, 79]),
    ('连七对', 88, [19, 22, 62, 76, 79]), ('十三幺', 88, [51, 62, 79]),
    ('清幺九', 64, [18, 32, 48, 55, 65, 73, 76]), ('小四喜', 64, [38]), ('小三元', 64, [54, 59]),
    ('字一色', 64, [18, 48, 55, 73]), ('四暗刻', 64, [33, 48, 62, 66]), ('一色双龙会', 64, [19, 22, 63, 69, 72, 76]),
    ('一色四同顺', 48, [19, 23, 24, 64, 69]), ('一色四节高', 48, [23, 24, 48]), ('一色四步高', 32, [30, 71, 72]),
    ('三杠', 32, [53, 57, 66, 67, 74]), ('混幺九', 32, [48, 55, 73]), ('七对', 24, [62, 79]),
    ('七星不靠', 24, [34, 51, 62]), ('全双刻', 24, [48, 68, 76]), ('清一色', 24, [76]), ('一色三同顺', 24, [24, 69]),
    ('一色三节高', 24, [23]), ('全大', 24, [36, 76]), ('全中', 24, [68, 76]), ('全小', 24, [37, 76]),
    ('清龙', 16, [71, 72]), ('三色双龙会', 16, [63, 70, 72, 76]), ('一色三步高', 16, []), ('全带五', 16, [68, 76]),
    ('三同刻', 16, [65]), ('三暗刻', 16, [66]), ('全不靠', 12, [51, 62]), ('组合龙', 12, []), ('大于五', 12, [76]),
    ('小于五', 12, [76]), ('三风刻', 12, []), ('花龙', 8, []), ('推不倒', 8, [75]), ('三色三同顺', 8, [70]),
    ('三色三节高', 8, []), ('无番和', 8, []), ('妙手回春', 8, []), ('海底捞月', 8, []), ('杠上开花', 8, []),
    ('抢杠和', 8, [58]), ('碰碰和', 6, []), ('混一色', 6, []), ('三色三步高', 6, []), ('五门齐', 6, []),
    ('全求人', 6, [79]), ('双暗杠', 6, [66, 67]), ('双箭刻', 6, [59]), ('全带幺', 4, []), ('不求人', 4, [62, 80]),
    ('双明杠', 4, [74]), ('和绝张', 4, []), ('箭刻', 2, []), ('圈风刻', 2, []), ('门风刻', 2, []), ('门前清', 2, []),
    ('平和', 2, [76]), ('四归一', 2, []), ('双同刻', 2, []), ('双暗刻', 2, []), ('暗杠', 2, []), ('断幺', 2, [76]),
    ('一般高', 1, []), ('喜相逢', 1, []), ('连六', 1, []), ('老少副', 1, []), ('幺九刻', 1, []), ('明杠', 1, []),
    ('缺一门', 1, []), ('无字', 1, []), ('边张', 1, []), ('嵌张', 1, []), ('单钓将', 1, []), ('自摸', 1, []),
]


def fan_table():
    out = b''
    for name, value, marks in FANS:
        row = bytearray(81)
        row[0] = value
        for j in marks:
            row[j] = 1
        out += bytes(row)
    return out


def fan_texts():
    # name, description, example tiles and preset deal of each pattern, four lines apiece
    with open(os.path.join(HERE, 'fans.txt'), encoding='utf-8') as f:
        lines = f.read().split('\n')[:320]
    assert [lines[4 * i] for i in range(80)] == [n for n, v, m in FANS]
    return lines


# --- The story (EventScreen). Locations are a 4x4 map: place = row * 4 + column, columns right to left.
PLACES = ['宿舍', '食堂', '图书馆', '教学楼', '操场', '商店', '咖啡馆', '公园',
          '茶楼', '车站', '俱乐部', '医院', '荣誉馆', '游戏厅', '校门', '湖边']

# Per quest: teaser scene, start place, start hour, start scene, finish scene, first meeting place and hour.
# Hours count from 8 o'clock (0) to 22 o'clock (14).
QUESTS = [(19, 14, 0, 9, 20, 6, 4), (21, 2, 2, 22, 23, 3, 6), (24, 4, 3, 25, 26, 7, 8),
          (27, 8, 5, 28, 29, 9, 3), (30, 11, 6, 31, 32, 15, 5), (33, 15, 7, 34, 35, 1, 9)]

# Steps of each quest: (required fan total, required pattern); 0 means none.
STEPS = [[(8, 0), (0, 75)], [(0, 48), (12, 0), (0, 22)], [(0, 49), (16, 0)],
         [(0, 19), (24, 0)], [(0, 28), (24, 0)], [(0, 63), (0, 68), (32, 0)]]

NAMES = ['心如', '小薇', '菲儿', '美雪', '校长', '阿娇']

# Scene pages: (portrait digit, text). Digit 0 is the player, 1-6 the quest's people, 7-9 others.
SCENES = [
    [(0, '新学期开始了,我来到了这所大学。'), (0, '听说学校里流行打麻将,高手很多。'), (0, '先四处逛逛,熟悉一下环境吧。')],
    [(0, '一个月过去了,该回顾一下这段日子了。')],
    [(0, '这里现在没有什么事情。')],
    [(0, '随便走走,没有遇到熟人。')],
    [(0, '这里人很多,不过都不认识。')],
    [(0, '坐下来休息了一会儿。')],
    [(0, '天色已晚,回宿舍休息吧。')],
    [(0, '早上好!今天是在学校的第一天。'), (1, '心如:早啊,我在校门口等你呢。')],
    [(0, '新的一天开始了。')],
    [(1, '心如:你就是新来的同学吧?'), (1, '心如:听说你会打麻将,陪我打一局吧!')],
    [(7, '经理:你的等级已经到12级了。'), (7, '经理:从现在起,开局前可以用乾坤大挪移挑选番形。')],
    [(8, '店员:欢迎光临,要买点什么?')],
    [(9, '这里是荣誉馆,记录着你的战绩。')],
    [(8, '游戏厅里有一台老虎机,试试手气吧。')],
    [(0, '按番形要求过关已经十次了!'), (2, '小薇:听说你很厉害,改天切磋一下?')],
    [(0, '学校的每个地方都去过了。'), (3, '菲儿:你对学校真熟悉,能和我打一局吗?')],
    [(0, '在商店里花了不少点数。'), (4, '美雪:你也喜欢收集物品吗?来比一比吧。')],
    [(0, '老虎机中奖十次了!'), (5, '校长:运气不错嘛,来我办公室坐坐。')],
    [(0, '已经输了二十次了……'), (6, '阿娇:别灰心,我来教你几招。')],
    [(0, '听说心如是麻将社的社长。')],
    [(1, '心如:你真厉害,我认输了!'), (1, '心如:以后常来麻将社玩吧。')],
    [(0, '听说小薇在图书馆研究牌谱。')],
    [(2, '小薇:来得正好,陪我打几局吧。')],
    [(2, '小薇:原来牌谱不如实战,谢谢你。')],
    [(0, '听说菲儿常在操场散步。')],
    [(3, '菲儿:我们来打一局吧!')],
    [(3, '菲儿:和你打牌真开心。')],
    [(0, '听说美雪在茶楼打工。')],
    [(4, '美雪:休息时间到了,来一局?')],
    [(4, '美雪:你赢了,这杯茶我请。')],
    [(0, '听说校长年轻时是麻将高手。')],
    [(5, '校长:让我看看你的本事。')],
    [(5, '校长:后生可畏啊!')],
    [(0, '听说阿娇在湖边等人。')],
    [(6, '阿娇:我来教你,先打一局。')],
    [(6, '阿娇:你已经出师了!')],
]
SCENE_TYPES = {9: 1, 22: 1, 25: 1, 28: 1, 31: 1, 34: 1, 20: 4, 23: 4, 26: 4, 29: 4, 32: 4, 35: 4}


def story_tables():
    out = b''
    for place in range(16):
        row, column = place >> 2, place & 3
        r, g, b = colour(place)
        out += struct.pack('>BBi', 208 - column * 50, 140 - row * 40, r << 16 | g << 8 | b)
    for q in QUESTS:
        out += struct.pack('>7b', *q)
    # clock hand positions for the 12 hours
    out += bytes([round(12 * math.sin(h * math.pi / 6)) & 255 for h in range(12)])
    out += bytes([round(-12 * math.cos(h * math.pi / 6)) & 255 for h in range(12)])
    digits = [d for scene in SCENES for d, t in scene]
    out += struct.pack('>bh', len(SCENES) - 1, len(digits))
    first = 0
    for s, scene in enumerate(SCENES):
        out += struct.pack('>hbb', first, SCENE_TYPES.get(s, 0), -1)
        first += len(scene)
    return out + bytes(digits)


def quest(steps):
    return struct.pack('>b', len(steps)) + b''.join(struct.pack('>Bb', f, p) for f, p in steps)


HELP = ['【操作】', '方向键或2/4/6/8键移动光标,', '5键或中键确定,右软键返回。', '',
        '【打牌】', '轮到你时先摸牌,选一张牌按5键打出。', '1键:暗杠或加杠。', '0键:报听,再打出一张牌。',
        '#键:查看所有人打出的牌。', '*键(按住):查看各家吃碰杠的牌。', '左软键:游戏菜单。', '',
        '【吃碰杠和】', '别人打出你能用的牌时会出现提示,', '左右键选择,5键确定,右软键放弃。', '',
        '【剧情】', '在地图上移动,按5键进入地点。', '见到朋友可以邀请打牌,', '按要求和牌就能过关。',
        '每天从8点到22点,22点后要回宿舍。', '点券可以在商店买物品。', '点券少于零时游戏结束。']

TIPS = ['提示:用左右键选牌,', '按5键打出选中的牌。', '提示:左软键打开菜单,', '可以使用物品或查看番形。',
        '提示:你已经听牌了,', '按0键再出牌可以报听。', '提示:你可以开杠了,', '按1键选择要杠的牌。',
        '提示:按住*键可以', '查看其他家吃碰的牌。', '提示:按#键可以查看', '所有人打出的牌。']

ITEMS = ['偷天换日:选一张手牌,换成牌墙里你想要的牌。', '移花接木:选一张手牌,和一家对手随机交换一张牌。',
         '点石成金:选一张手牌,换成桌上一张没被吃碰的牌。', '透视眼镜:本局中按7键可以看到对手的手牌。',
         '晦气水:对一家对手使用,本局他不能自摸和牌。', '一击致命:报听后选一张能和的牌,下一张就摸到它。',
         '未卜先知:本局中按9键可以看到你接下来的三张牌。']

ENDING_NONE = ['一个月的时光过去了', '你没有完成任何心愿', '下次再努力吧']
ENDING_SOME = ['一个月的时光过去了', '你结识了很多朋友', '留下了美好的回忆']
EPILOGUES = ['心如成了你最好的牌友。', '小薇说实战比牌谱更有意思。', '菲儿每天都来找你散步。',
             '美雪的茶楼为你留了座位。', '校长请你参加教师麻将赛。', '阿娇说你已经青出于蓝。']


def main():
    os.makedirs(OUT, exist_ok=True)
    bank('l', images([(177, 77), (8, 8)]))
    bank('r', [avatar_tables()] + images([(32, 32), (6, 6), (32, 3), (3, 32), (70, 6), (81, 42, 3), (54, 42, 2), (60, 31, 3),
                                          (20, 20), (207, 104), (135, 80)])
         + [fan_table(), story_tables(), text(PLACES), text(HELP), text(TIPS), text(fan_texts()), text(ITEMS)])
    bank('g', images([(400, STRIP_H)] * 8 + [(120, 40)] * 10))
    backdrops = [(240, 150)] * 16 + [(240, 320)] * 3 + [(240, 200), (100, 100), (100, 100), (240, 200)] \
        + [(240, 320)] * 2 + [(240, 170)] * 5 + [(240, 320), (200, 60)]
    bank('b', images(backdrops))
    icons = [(8, 8)] * 12 + [(20, 20)] + [(30, 30)] * 4 + [(16, 16), (232, 44), (112, 52)] + [(16, 24)] * 7 \
        + [(20, 20)] * 4 + [(240, 56)] + [(16, 16)] * 17 + [(79, 17), (240, 52), (240, 24)] + [(12, 12)] * 3 \
        + [(20, 20), (8, 8)]
    assert len(backdrops) == 32 and len(icons) == 57
    bank('s', images(icons))
    scenes = [text([t for d, t in scene]) for scene in SCENES]
    bank('d', [text(ENDING_NONE), text(EPILOGUES), text(ENDING_SOME)] + [quest(s) for s in STEPS] + scenes)
    for n in (1, 2, 3, 5):
        with open(os.path.join(OUT, 'a%d' % n), 'wb') as f:
            f.write(midi())
    for n in [104] + list(range(110, 115)) + list(range(120, 125)):
        with open(os.path.join(OUT, 'a%d' % n), 'wb') as f:
            f.write(wav())


if __name__ == '__main__':
    main()
